/*
 * Runs the applet the way a browser host would. It uses a real AWT Frame and a fake host that
 * supplies parameters, code base and document base, and records the documents and status lines the
 * applet asks for. Each applet test writes a data file into a temporary folder that serves as the
 * code base, then starts the applet through startApplet. It then paints repeatedly into off-screen
 * images and checks pixel colours with is and bounds, or sends mouse presses with press.
 * stopApplet runs after every test to stop the applet, end its thread and dispose the frame, while
 * the last test calls the static parameter parsers directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives AdvScrollText as its host does: init, start and paint in a shown Frame, with the host's
 * parameters, code base and document base, and reads the painted pixels.
 */
public class AdvScrollTextTest {

  /**
   * WIDTH and HEIGHT are both the applet's bounds and the size of every painted image, and BORDER
   * is passed as the BorderWidth parameter so pixel checks can tell border from interior.
   */
  static final int WIDTH=240,HEIGHT=160,BORDER=3;
  /**
   * These colours equal the defaults Host passes as BorderColor, TextColor and LinkColor; RED and
   * GREEN equal COLOR tags used in the data strings.
   */
  static final Color BORDER_COLOR=new Color(128,0,128);
  static final Color TEXT_COLOR=new Color(0,0,0);
  static final Color LINK_COLOR=new Color(0,0,255);
  static final Color RED=new Color(255,0,0);
  static final Color GREEN=new Color(0,160,0);

  /**
   * The folder's root is the code base, so data.txt and pic.png written there are what the applet
   * loads by relative name.
   */
  @Rule public TemporaryFolder folder=new TemporaryFolder();

  Host host=new Host();
  AdvScrollText applet;
  Frame frame;

  /**
   * The host's part: it gives the parameters and bases, and records what the applet asks of it.
   */
  class Host implements AppletStub,AppletContext {
    /**
     * Defaults every test starts from; tests overwrite or remove entries before calling
     * startApplet.
     */
    Map<String,String> params=new HashMap<String,String>();
    /**
     * Synchronized lists so additions made from threads other than the test's are seen
     * consistently.
     */
    List<String> statuses=Collections.synchronizedList(new ArrayList<String>());
    List<String> documents=Collections.synchronizedList(new ArrayList<String>());

    Host() {
      params.put("dataURL","data.txt");
      params.put("BGcolor","255,255,255");
      params.put("BorderWidth",""+BORDER);
      params.put("BorderColor","128,0,128");
      params.put("TextColor","0,0,0");
      // LinkColor uses the #RRGGBB form while the other colours use comma triplets, so both forms
      // are exercised.
      params.put("LinkColor","#0000FF");
      params.put("Font","Dialog,N,12");
      params.put("PagePause","60");
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() {
      try { return new URL("http://docs.test/site/index.html"); }
      catch (MalformedURLException e) { throw new RuntimeException(e); }
    }
    public URL getCodeBase() {
      try { return folder.getRoot().toURI().toURL(); }
      catch (MalformedURLException e) { throw new RuntimeException(e); }
    }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width,int height) { }
    public AudioClip getAudioClip(URL url) { return null; }
    /**
     * Returns a real toolkit image, so an IMG tag loads the actual PNG written into the folder.
     */
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showDocument(URL url) { showDocument(url,"_self"); }
    /**
     * Stores the URL and target joined by a space, the form the link test compares against.
     */
    public void showDocument(URL url,String target) { documents.add(url+" "+target); }
    public void showStatus(String status) { statuses.add(status); }
    public void setStream(String key,InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
  }

  /**
   * Writes the data file, shows the applet in a Frame, then calls init, start and the first paint.
   */
  BufferedImage startApplet(String data) throws Exception {
    // ISO-8859-1 writes one byte per character, so the file holds the markup text byte for byte.
    Files.write(new File(folder.getRoot(),"data.txt").toPath(),data.getBytes("ISO-8859-1"));
    applet=new AdvScrollText();
    applet.setStub(host);
    frame=new Frame();
    // With no layout manager, setBounds alone fixes the applet at WIDTH by HEIGHT.
    frame.setLayout(null);
    frame.add(applet);
    applet.setBounds(0,0,WIDTH,HEIGHT);
    frame.setSize(WIDTH+50,HEIGHT+50);
    // Showing the frame, init and start run together on the event thread, and the test thread
    // waits until they finish.
    EventQueue.invokeAndWait(() -> {
      frame.setVisible(true);
      applet.init();
      applet.start();
    });
    return paint();
  }

  BufferedImage paint() throws Exception {
    BufferedImage image=new BufferedImage(WIDTH,HEIGHT,BufferedImage.TYPE_INT_RGB);
    // invokeAndWait makes the paint run on the event thread and finish before the image is
    // returned and read.
    EventQueue.invokeAndWait(() -> applet.paint(image.getGraphics()));
    return image;
  }

  @After
  public void stopApplet() throws Exception {
    // applet is null when a test never started one, so there is nothing to stop.
    if(applet!=null) {
      applet.stop();
      // The thread is interrupted and joined with a 10 second limit, so a thread that does not end
      // cannot hang the test run.
      if(applet.thread!=null) {
        applet.thread.interrupt();
        applet.thread.join(10000);
      }
      frame.dispose();
    }
  }

  static boolean is(BufferedImage image,int x,int y,Color color) {
    // The mask drops the alpha byte, so only the red, green and blue values must match exactly.
    return (image.getRGB(x,y)&0xFFFFFF)==(color.getRGB()&0xFFFFFF);
  }

  /**
   * The smallest rectangle {minx,miny,maxx,maxy} holding every pixel of the colour, or null.
   */
  static int[] bounds(BufferedImage image,Color color) {
    // The result stays null when no pixel has the colour; callers that index it expect the colour
    // to be present.
    int[] box=null;
    for(int y=0;y<image.getHeight();y++) {
      for(int x=0;x<image.getWidth();x++) {
        if(is(image,x,y,color)) {
          if(box==null) {
            // The first matching pixel seeds all four edges, and later matches only widen the box.
            box=new int[] {x,y,x,y};
          }
          box[0]=Math.min(box[0],x);
          box[1]=Math.min(box[1],y);
          box[2]=Math.max(box[2],x);
          box[3]=Math.max(box[3],y);
        }
      }
    }
    return box;
  }

  void press(int x,int y) {
    // A single press with no modifiers at applet coordinates; dispatchEvent delivers it on the
    // calling thread.
    applet.dispatchEvent(new MouseEvent(applet,MouseEvent.MOUSE_PRESSED,
      System.currentTimeMillis(),0,x,y,1,false));
  }

  @Test
  public void startPaintsTheTextInsideTheBorder() throws Exception {
    // A colour name instead of a triplet; the interior check below expects it painted as
    // 255,255,100.
    host.params.put("BGcolor","light yellow");
    BufferedImage image=startApplet("Hello scrolling world");
    assertTrue(is(image,0,0,BORDER_COLOR));
    // With BORDER 3 the border covers columns 0 to 2, so column 2 is its last.
    assertTrue(is(image,BORDER-1,HEIGHT/2,BORDER_COLOR));
    assertTrue(is(image,WIDTH-1,HEIGHT-1,BORDER_COLOR));
    // WIDTH-BORDER-1 is 236, the first interior column from the right, and the same holds for the
    // bottom row.
    assertTrue(is(image,WIDTH-BORDER-1,HEIGHT-BORDER-1,new Color(255,255,100)));
    int[] text=bounds(image,TEXT_COLOR);
    assertNotNull(text);
    assertTrue(text[0]>=BORDER&&text[1]>=BORDER);
    // A single line of text must sit inside the border and in the upper half, above row 80.
    assertTrue(text[2]<WIDTH-BORDER&&text[3]<HEIGHT/2);
  }

  @Test
  public void scrollMovesThePagesWrapsAndStops() throws Exception {
    // No pause between pages and a high speed let a full cycle finish within the 30 second limit.
    host.params.put("PagePause","0");
    host.params.put("ScrollSpeed","100");
    BufferedImage image=startApplet("<COLOR 255,0,0>page one</COLOR>\n<PAGEBREAK>\n"
      +"<COLOR 0,160,0>page two</COLOR>");
    int firstTop=bounds(image,RED)[1];
    // The first page moves up, then it is gone, then it comes back below the second page, and
    // after the wrap it moves up past its first place again.
    int phase=0;
    // If the limit passes first, phase stays below 4 and the assertion fails.
    long end=System.currentTimeMillis()+30000;
    while(phase<4&&System.currentTimeMillis()<end) {
      int[] red=bounds(paint(),RED);
      // red is null while the first page is off screen; above holds only when it is visible and
      // higher than at first paint.
      boolean above=red!=null&&red[1]<firstTop;
      if(phase==0&&above||phase==1&&red==null
        ||phase==2&&red!=null&&red[1]>HEIGHT/2||phase==3&&above) {
        phase++;
      }
      Thread.sleep(10);
    }
    assertEquals(4,phase);
    // The old thread is kept because restarting is expected to replace applet.thread with a new,
    // live one.
    Thread thread=applet.thread;
    applet.stop();
    thread.join(10000);
    assertFalse(thread.isAlive());
    EventQueue.invokeAndWait(() -> applet.start());
    paint();
    assertNotSame(thread,applet.thread);
    assertTrue(applet.thread.isAlive());
  }

  @Test
  public void pressOnALinkAsksTheHostToOpenIt() throws Exception {
    BufferedImage image=startApplet("Go to <URL next/page.html,_blank>the next page</URL>\n"
      +"<PAGEBREAK>second page");
    int[] link=bounds(image,LINK_COLOR);
    int[] before=bounds(image,TEXT_COLOR);
    // The plain text must end left of the link, so a press on it is not a press on the link.
    assertTrue(before[2]<link[0]);
    press((before[0]+before[2])/2,(before[1]+before[3])/2);
    // Neither a press on plain text nor one near the bottom, at row 150, may open a document.
    press(WIDTH/2,HEIGHT-10);
    assertEquals(0,host.documents.size());
    press((link[0]+link[2])/2,(link[1]+link[3])/2);
    assertEquals(Collections.singletonList("http://docs.test/site/next/page.html _blank"),
      host.documents);
  }

  @Test
  public void markupTagsSetColourFontIndentBreaksPauseAndImages() throws Exception {
    host.params.put("PagePause","0");
    host.params.put("ScrollSpeed","100");
    // A solid 20 by 10 picture, so its bounds span exactly 19 by 9 pixels.
    BufferedImage picture=new BufferedImage(20,10,BufferedImage.TYPE_INT_RGB);
    Color pictureColor=new Color(255,0,255);
    for(int y=0;y<10;y++) {
      for(int x=0;x<20;x++) {
        picture.setRGB(x,y,pictureColor.getRGB());
      }
    }
    ImageIO.write(picture,"png",new File(folder.getRoot(),"pic.png"));
    Color orange=new Color(255,128,0);
    Color cyan=new Color(0,200,200);
    Color navy=new Color(0,0,128);
    Color olive=new Color(100,100,0);
    startApplet("<COLOR 255,0,0>red</COLOR> plain\n"
      +"<FONT Dialog,B,24><COLOR 0,160,0>WW</COLOR></FONT>\n"
      +"<INDENT 60><COLOR 255,128,0>in</COLOR></INDENT>\n"
      +"<COLOR 0,200,200>one<LINEBREAK>two</COLOR>\n"
      +"<IMG pic.png><COLOR 0,0,128>after</COLOR>\n"
      +"<PAUSE 60><PAGEBREAK><COLOR 100,100,0>next page</COLOR>");
    // Lets the scroll thread run; PAUSE 60 is expected to hold the first page, so nothing moves.
    Thread.sleep(200);
    BufferedImage image=paint();
    int[] red=bounds(image,RED);
    // Only " plain" uses the default text colour, and it must start right of the red word.
    assertTrue(bounds(image,TEXT_COLOR)[0]>red[2]);
    int[] big=bounds(image,GREEN);
    // The 24-point text must be more than one and a half times as tall as the 12-point red text.
    assertTrue(big[3]-big[1]>(red[3]-red[1])*3/2);
    // INDENT 60 counts from the inner edge of the border, while unindented text starts left of
    // that.
    assertTrue(bounds(image,orange)[0]>=BORDER+60);
    assertTrue(red[0]<BORDER+60);
    int[] lines=bounds(image,cyan);
    // LINEBREAK splits the cyan text over two lines, more than 15 pixels tall in all.
    assertTrue(lines[3]-lines[1]>15);
    int[] pic=bounds(image,pictureColor);
    assertEquals(19,pic[2]-pic[0]);
    assertEquals(9,pic[3]-pic[1]);
    assertTrue(bounds(image,navy)[0]>pic[2]);
    // Text after the page break must not be visible yet.
    assertNull(bounds(image,olive));
    Thread.sleep(500);
    // After another 500 ms the red text is still at its first row, because the pause holds the
    // page.
    assertEquals(red[1],bounds(paint(),RED)[1]);
  }

  @Test
  public void evaluationNoticeGoesToTheStatusLine() throws Exception {
    startApplet("Hello");
    boolean shown=false;
    for(String status : host.statuses) {
      // A status line must hold both the title and the product page address.
      shown|=status.contains("Advanced Scrolling Text, v4.2")
        &&status.contains("http://www.northwind-soft.example/advscrollingtext/index.htm");
    }
    assertTrue(shown);
  }

  @Test
  public void unreadableDataFileShowsTheErrorMessage() throws Exception {
    host.params.put("dataURL","missing.txt");
    Color errorColor=new Color(200,30,30);
    // dataURL names a file that does not exist, while data.txt is written empty.
    startApplet("");
    // The scroll thread paints the message too: it is read once that thread waits.
    Thread.sleep(300);
    int[] message=bounds(paint(),errorColor);
    // The message must start at least 20 pixels in and 15 down, and end above row 70.
    assertTrue(message[0]>=20&&message[1]>=15&&message[3]<70);
    Thread.sleep(300);
    // The message stays in place rather than scrolling.
    assertEquals(message[1],bounds(paint(),errorColor)[1]);
    // Without dataURL nothing is loaded: the message shows, a press and the thread go on.
    stopApplet();
    host.params.remove("dataURL");
    startApplet("");
    Thread.sleep(300);
    assertEquals(message[1],bounds(paint(),errorColor)[1]);
    press(WIDTH/2,HEIGHT/2);
    assertTrue(applet.thread.isAlive());
  }

  @Test
  public void parameterRulesAndTheirFallbacks() {
    // The test expects whitespace trimmed, a #RRGGBB value read as hex, a colour name accepted,
    // and the fallback used when the value is null.
    assertEquals(new Color(10,20,30),AdvScrollText.verifyclr(" 10,20,30 ","0,0,0",","));
    assertEquals(new Color(255,128,0),AdvScrollText.verifyclr("#FF8000","0,0,0",","));
    assertEquals(new Color(75,75,255),AdvScrollText.verifyclr("Light Blue","0,0,0",","));
    assertEquals(new Color(1,2,3),AdvScrollText.verifyclr(null,"1,2,3",","));
    // These pin the results the parser gives for a lone negative number and for an out-of-range
    // component: 5,0,0 and black, not the fallback.
    assertEquals(new Color(5,0,0),AdvScrollText.verifyclr("-5","1,2,3",","));
    assertEquals(Color.BLACK,AdvScrollText.verifyclr("300,0,0","1,2,3",","));

    // Style letters are accepted in either case, and "bi" gives bold plus italic.
    Font font=AdvScrollText.verifyfnt("Serif,bi,14","Courier,N,10",",");
    assertEquals("Serif",font.getName());
    assertEquals(Font.BOLD+Font.ITALIC,font.getStyle());
    assertEquals(14,font.getSize());
    assertEquals(Font.BOLD,AdvScrollText.verifyfnt("Serif,B","Courier,N,10",",").getStyle());
    assertEquals(Font.ITALIC,AdvScrollText.verifyfnt("Serif,I","Courier,N,10",",").getStyle());
    // An unknown style gives plain at size 12, and a non-numeric size gives Courier plain 12.
    assertEquals(new Font("Serif",Font.PLAIN,12),
      AdvScrollText.verifyfnt("Serif,x","Courier,N,10",","));
    assertEquals(new Font("Courier",Font.PLAIN,12),
      AdvScrollText.verifyfnt("Serif,B,big","Courier,N,10",","));
    assertEquals(new Font("Monospaced",Font.BOLD,9),
      AdvScrollText.verifyfnt(null,"Monospaced,B,9",","));

    // hexconvert reads two trimmed hex digits; a single digit gives 0, "g1" gives 1, and null
    // gives 0.
    assertEquals(127,AdvScrollText.hexconvert(" 7f "));
    assertEquals(175,AdvScrollText.hexconvert("AF"));
    assertEquals(0,AdvScrollText.hexconvert("F"));
    assertEquals(1,AdvScrollText.hexconvert("g1"));
    assertEquals(0,AdvScrollText.hexconvert(null));

    // verifyint and verifydbl trim their input and give 0 for null or text that does not parse,
    // including a decimal passed to verifyint.
    assertEquals(42,AdvScrollText.verifyint(" 42 "));
    assertEquals(0,AdvScrollText.verifyint("4.2"));
    assertEquals(0,AdvScrollText.verifyint(null));
    assertEquals(2.5,AdvScrollText.verifydbl(" 2.5 "),0.0);
    assertEquals(0.0,AdvScrollText.verifydbl("fast"),0.0);
    assertEquals(0.0,AdvScrollText.verifydbl(null),0.0);

    // Only "true" in any case counts as true, even when the default is "true"; null falls back to
    // the default, where "T" gives true.
    assertTrue(AdvScrollText.verifybool("True","false"));
    assertFalse(AdvScrollText.verifybool("yes","true"));
    assertTrue(AdvScrollText.verifybool(null,"T"));

    // Only null falls back to the default; a blank string is kept.
    assertEquals("given",AdvScrollText.verifystr("given","default"));
    assertEquals("default",AdvScrollText.verifystr(null,"default"));
    assertEquals(" ",AdvScrollText.verifystr(" ","default"));
  }
}
