import java.applet.Applet;

/**
 * The evaluation notice. It tells that this copy of the applet is an evaluation version, and
 * where the product's page is, on the console and on the host's status line.
 */
public class Evaluation {

  public Evaluation(Applet applet,String title,String productPage) {
    String notice="Evaluation version of "+title+" - see "+productPage;
    System.out.println(notice);
    applet.showStatus(notice);
  }
}
