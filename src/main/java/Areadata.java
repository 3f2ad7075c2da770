/**
 * One clickable area of a page, in that page's own coordinates. The action tells what a press
 * inside it does: 3 opens the url in the target frame.
 */
public class Areadata {

  private int pageindex,topy,leftx,bottomy,rightx,action;
  private String url;
  private String target;

  public Areadata(int pageindex,int topy,int leftx,int bottomy,int rightx,
    int action,String url,String target) {
    this.pageindex=pageindex;
    this.topy=topy;
    this.leftx=leftx;
    this.bottomy=bottomy;
    this.rightx=rightx;
    this.action=action;
    this.url=url;
    this.target=target;
  }

  public final int getPageindex() { return pageindex; }
  public final int getTopy() { return topy; }
  public final int getLeftx() { return leftx; }
  public final int getBottomy() { return bottomy; }
  public final int getRightx() { return rightx; }
  public final int getAction() { return action; }
  public final String getUrl() { return url; }
  public final String getTarget() { return target; }
}
