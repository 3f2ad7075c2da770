/*
 * Scrolls pages of marked-up text upward inside an applet and opens links when they are clicked.
 * The first paint calls startUp, which reads the applet parameters, lays the data file out into up
 * to 100 off-screen page images through loadData, and starts a thread whose run loop moves the
 * view up one pixel per step and repaints. paint draws the two visible pages and the border into
 * the buffer made in start, then copies it to the screen, so start must run before the first
 * paint. loadData records link rectangles in areas, and mousePressed maps a click back through the
 * same page and offset values. The static verify helpers turn parameter and tag strings into
 * values, using defaults on bad input.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdvScrollText extends Applet
    implements Runnable, MouseMotionListener,MouseListener {

  private String loadingMessage="Loading data - please wait....";
  private Color startBgColor=new Color(255,255,255);
  private Color startTextColor=new Color(75,75,75);
  /**
   * Raw lines of the data file, in file order, filled by loadData before layout starts.
   */
  private Vector dataLines;
  /**
   * Link rectangles in page coordinates, one per closed URL tag, searched by mousePressed on every
   * press.
   */
  private Vector areas=new Vector();
  /**
   * These are indexed by page, and pauseTimes holds milliseconds. Until data loads, it holds one
   * page with no pause.
   */
  private Image [] pages;
  private int [] pauseTimes=new int[1];
  /**
   * Index of the last page laid out; run wraps topPage and bottomPage back to 0 once they pass it.
   */
  private int pageCount;
  private Color bgColor;
  private int borderWidth;
  private Color borderColor;
  private double scrollSpeed;
  private Color textColor;
  private Color linkColor;
  private Font font;
  private int indent;
  private double pagePause;
  private String dataUrl;
  private String charset;
  /**
   * The scrolling thread; run keeps looping only while this field still refers to the current
   * thread.
   */
  Thread thread;
  boolean running=false,pageChanged=false;
  /**
   * topPage and bottomPage are the two pages on screen, one below the other; offset is how many
   * pixels they have moved up; delay is the sleep in milliseconds between one-pixel steps.
   */
  private int topPage,bottomPage,offset,delay,pagePauseMs,counter,width,height;
  private String line;
  private boolean started = false;
  private Image buffer;
  private Graphics bufferGraphics,pageGraphics;
  private FontMetrics metrics;
  /**
   * Scratch positions of the first '<', the first '>' and the last comma in the line being parsed,
   * shared across loadData's cases.
   */
  private int tagPos,closePos,commaPos;
  private static ImageObserver imageObserver;
  private Image image;
  private boolean loadError=false;

  
  /**
   * Only clears the start flag and prints a banner to standard output; the real setup waits until
   * the first paint calls startUp.
   */
  public final void init() { // Initialize the Applet.
     started=false;
     String copyright="Copyright (c) 2004 by Northwind Software Group "+
       "- Unauthorized distribution is forbidden.";     
     System.out.println("Advanced Scrolling Text Applet");
     System.out.println("by www.northwind-soft.example - v4.2 November 2004");
     System.out.println(copyright);
  }
  
  /**
   * Runs once per start cycle from paint, drawing on the screen Graphics passed in because the
   * page images do not exist yet.
   */
  public final void startUp(Graphics g) {
     // Init data and load text file
     // Display startup message
     new Evaluation(this,
             "Advanced Scrolling Text, v4.2 - by Northwind.",
                "http://www.northwind-soft.example/advscrollingtext/index.htm");

             
     // The loading message is drawn at (30,30) straight onto the given Graphics, not into the
     // buffer, so it shows while loadData blocks.
     loadingMessage=verifystr(getParameter("startupmessage"),
       "Loading data, please wait....");
     startBgColor=verifyclr(getParameter("startBGcolor"),
       "255,255,255",",");
     startTextColor=verifyclr(getParameter("startTXTcolor"),
       "75,75,75",",");
     g.setColor(startBgColor);
     g.fillRect(0,0,width,height);
     g.setColor(startTextColor);
     g.setFont(new Font("Helvetica",Font.PLAIN,10));
     g.drawString(loadingMessage,30,30);
     // Used by loadData as the encoding for reading the data file.
     charset=verifystr(getParameter("charset"),
       "8859_1");
     // The view restarts with page 0 on top, page 1 below it and no scroll offset.
     topPage=0;
     bottomPage=1;
     offset=0;
     // A restart runs startUp again, so the listeners are removed before they are added.
     removeMouseMotionListener(this);
     removeMouseListener(this);
     addMouseMotionListener(this);
     addMouseListener(this);
     // Process parameters
     bgColor=verifyclr(getParameter("BGcolor"),
       "255,255,255",",");
     // A missing or non-numeric value gives 0, which means no border.
     borderWidth=verifyint(getParameter("BorderWidth"));
     borderColor=verifyclr(getParameter("BorderColor"),
       "255,255,255",",");
     scrollSpeed=verifydbl(getParameter("ScrollSpeed"));
     textColor=verifyclr(getParameter("TextColor"),
       "0,0,0",",");
     linkColor=verifyclr(getParameter("LinkColor"),
       "0,0,255",",");
     font=verifyfnt(getParameter("Font"),
       "Courier,N,10",",");
     indent=verifyint(getParameter("Indent"));
     pagePause=verifydbl(getParameter("PagePause"));
     // Higher speed means a shorter sleep: ScrollSpeed 50 gives 105-50=55 ms per pixel, and 200
     // gives -95, which is raised to 5 below.
     delay=105-(int)Math.round(scrollSpeed);
     // The value is rounded to whole seconds before being scaled: PagePause 1.5 rounds to 2 and
     // gives 2000 ms, and 0.4 gives 0.
     pagePauseMs=(int)Math.round(pagePause)*1000;
     if(delay<5) { delay=5; }       // Calculate speed
     if(delay>105) { delay=105; }
     dataUrl=verifystr(getParameter("dataURL"),
       " ");
     // started is set first, so that the error paint in loadData draws the message rather than
     // running startUp again.
     started=true;
     // " " is the default given to verifystr, so a missing or empty dataURL parameter ends up as a
     // load error rather than a request.
     if(!(dataUrl.equals(" "))) {
       loadData(dataUrl);
     } else {
       loadError=true;
     }
     // A new thread replaces the field, so any loop started by an earlier startUp sees a different
     // thread and ends.
     thread=new Thread(this);
     running=true;
     thread.start();     
  }
  
  public final void start() { // called when the browser transfers control 
                        // to the applet.
    started = false;
    // The buffer is sized to the applet as it is now; startUp and paint use these width and height
    // values.
    width=getSize().width;  // Get current size
    height=getSize().height;
    buffer=createImage(width,height);
    bufferGraphics=buffer.getGraphics();
  }
  
  public final void stop() {
    // Only ends the current loop; a later start and paint set running back to true in startUp.
    running=false;
  }
  
  public final void run() {
    // Set before the first step so the loop first sleeps for page 0's pause before any scrolling.
    pageChanged=true;    
    while(running&&thread==Thread.currentThread()) { 
      offset++;
      // Worked example: height 200 and border 2 give a page area of 196; at offset 196 the bottom
      // page fills the view, and the next step, 197, resets offset to 0 and moves both pages
      // forward one.
      if(offset>(height-2*borderWidth)) { 
        offset=0;
        topPage++;
        bottomPage++;
        pageChanged=true;
      }
      // Both indices wrap on their own, so after the last page the bottom shows page 0 while the
      // top still shows the last page.
      if(topPage>pageCount) { 
        topPage=0; 
      }
      if(bottomPage>pageCount) { 
        bottomPage=0; 
      }
      Graphics g=getGraphics();
      paint(g);
      g.dispose();
      // A page change sleeps for the new top page's pause, which is either PagePause or the value
      // set by a PAUSE tag on that page; otherwise the loop sleeps the scroll delay.
      if(pageChanged) {
        try {	// sleep for the page pause
          Thread.sleep(pauseTimes[topPage]);
          } catch (InterruptedException ie) {
            System.out.println("Error - The thread failed to sleep");
          }
        pageChanged=false;
      } else {
        try {	// sleep for the specified delay
          Thread.sleep(delay);
          } catch (InterruptedException ie) {
            System.out.println("Error - The thread failed to sleep");
          }
      }
    }
  }
  
  /**
   * Skips the default clear before painting, which would make the screen flicker, since paint
   * covers the whole area from the buffer.
   */
  public final void update(Graphics g) {
    paint(g);    
  }
  
  public final void paint(Graphics g)   { 
    if(started==false) {
      startUp(g);
    } 
    // Both pages are drawn into the buffer first and then copied in one drawImage, which is why
    // the screen does not show half-drawn frames.
    if(started==true&&loadError==false) {
      // The top page starts borderWidth-offset pixels down and the bottom page sits one page
      // height below it, so both move up together as offset grows.
      bufferGraphics.drawImage(pages[topPage],borderWidth,
        borderWidth-offset,imageObserver);
      bufferGraphics.drawImage(pages[bottomPage],borderWidth,
        height-offset-borderWidth,imageObserver);
      // The border is drawn after the pages so it covers their edges; each pass draws one
      // rectangle one pixel further in, borderWidth passes in all.
      bufferGraphics.setColor(borderColor);
      counter=0;
      while(counter<borderWidth) {
        bufferGraphics.drawRect(counter,counter,width-2*counter-1,
          height-2*counter-1);
        counter++;
      }
      g.drawImage(buffer,0,0,this);
    } else {
      if(loadError==true) {
        // The error text is drawn into the buffer inside a white box and then copied, so it stays
        // up across later paints while loadError is set.
        bufferGraphics.setColor(new Color(255,255,255));
        bufferGraphics.fillRect(20,15,300,50);
        bufferGraphics.setColor(new Color(200,30,30));
        bufferGraphics.setFont(new Font("Helvetica",Font.BOLD,12));
        bufferGraphics.drawString("Error Loading Data File:",30,30);
        bufferGraphics.drawString(dataUrl,30,45);
        bufferGraphics.drawString("Check parameter 'dataURL'",30,60);
        g.drawImage(buffer,0,0,this);
      }
    }
  }
  
  /**
   * Hit testing uses the same page placement as paint, so a link's rectangle moves with the
   * scroll.
   */
  public final void mousePressed(MouseEvent event) {
    Enumeration e=areas.elements();
    while(e.hasMoreElements()) {
      Areadata area=(Areadata)e.nextElement();
      // These starting values make the test below fail, since no x is both above -1 and below -2,
      // so areas on pages not shown are never hit.
      int leftx=-1;
      int rightx=-2;
      int topy=-1;
      int bottomy=-2;
      if(area.getPageindex()==topPage) {
        leftx=area.getLeftx()+borderWidth;
        rightx=area.getRightx()+borderWidth;
        topy=area.getTopy()+borderWidth-offset;
        bottomy=area.getBottomy()+borderWidth-offset;
      }
      // If one index is on both pages, as when only page 0 exists, this second placement replaces
      // the first.
      if(area.getPageindex()==bottomPage) {
        leftx=area.getLeftx()+borderWidth;
        rightx=area.getRightx()+borderWidth;
        topy=area.getTopy()+height-offset-borderWidth;
        bottomy=area.getBottomy()+height-offset-borderWidth;
      }
      if(event.getX()>leftx&&event.getX()<rightx
        &&event.getY()>topy&&event.getY()<bottomy) {
        // Only action 3, a link, is handled; the URL is resolved against the page that holds the
        // applet and opened in the stored target frame.
        switch(area.getAction()) {
          case(3):try { // URL link
            URL tmpUrl=new URL(getDocumentBase(),area.getUrl());
            getAppletContext().showDocument(tmpUrl,area.getTarget());
            } catch (MalformedURLException mue) { mue.printStackTrace(); }
        }
      }
    }
  }
  
  public final void mouseReleased(MouseEvent event) { }  
  public final void mouseMoved(MouseEvent event) { }  
  public final void mouseDragged(MouseEvent event) { }   
  public final void mouseClicked(MouseEvent event) { }
  public final void mouseEntered(MouseEvent event) { }
  public final void mouseExited(MouseEvent event) { }

  /**
   * Reads every line first, then lays them out one by one onto the page images, drawing text and
   * images as it goes and following tags that change colour, font, indent, line, page, pause and
   * links.
   */
  private void loadData(String urlName) {
    // Load the contents of the file specified by urlName, and display
    URL url=null;
    URLConnection urlConnection=null;
    InputStreamReader inputStreamReader=null;  
    dataLines=new Vector();
    // The colours, font and indent set by tags carry over from one file line to the next until a
    // closing tag resets them.
    Color tagColor=textColor;
    Color colorBeforeLink=textColor;
    Color currentColor=textColor;
    Font tagFont=font;
    Font currentFont=font;
    int leftMargin=indent;
    int tagIndent=indent;
    // Each URL tag replaces these link values, and the close tag stores whatever values they hold
    // at that moment.
    String linkUrl=" ";
    String linkTarget="_self";
    int y,maxHeight;
    y=0;
    maxHeight=0;
    boolean newPage;
    try { 
      // The data file is resolved relative to the applet's code base.
      url = new URL(getCodeBase(),urlName); 
    }
    catch (MalformedURLException ex) { 
      System.out.println("Bad URL for File Location : "+urlName);
      loadError=true;
      return;
    }
    // All 100 pages are created and filled with the background before reading, each with the
    // default page pause, so a PAUSE tag can overwrite any page's entry.
    pages=new Image[100]; // allow for a maximum of 100 pages
    pauseTimes=new int[100];
    areas=new Vector();
    int pageWidth=getSize().width-2*borderWidth;
    int pageHeight=getSize().height-2*borderWidth;
    counter=0;
    while(counter<100) {
      pages[counter]=createImage(pageWidth,pageHeight);
      pageGraphics=pages[counter].getGraphics();
      pageGraphics.setColor(bgColor);
      pageGraphics.fillRect(0,0,pageWidth,pageHeight);
      pauseTimes[counter]=pagePauseMs;
      counter++;
    }
    try {
      urlConnection = url.openConnection();
      urlConnection.connect(); 
      inputStreamReader=new InputStreamReader(urlConnection.getInputStream(),charset);
      BufferedReader buff = new BufferedReader(inputStreamReader);     
      // The whole file is read before layout, so a read failure leaves no pages drawn and sets
      // loadError.
      while((line=buff.readLine()) != null) {
        dataLines.addElement(line);
      }
      buff.close();
      pageCount=-1;
      int x=indent;
      y=0;      
      int leftx=0;
      int topy=0;
      newPage=true;
      boolean newLine=true;
      int maxLineHeight=0;
      metrics=getFontMetrics(font);
      int lineHeight=metrics.getHeight();
      boolean fin;
      int state=0;
      Enumeration e=dataLines.elements();
      // Each file line begins a new rendered line; a line only splits further at a LINEBREAK tag,
      // and the inner loop keeps going until nothing of the line is left.
      while(e.hasMoreElements()&&pageCount<100) {
        line=(String)e.nextElement();
        fin=false;
        newLine=true;
        metrics=getFontMetrics(currentFont);
        lineHeight=metrics.getHeight();
        while(fin==false) {
          if(newLine==true) {
            // y is the baseline; it moves down by the taller of the font's line height and the
            // tallest image on the line before, so an image line does not overlap the next.
            if(maxHeight>lineHeight) {
              y=y+maxHeight;
            } else {
              y=y+lineHeight;
            }
            maxHeight=0;
            x=leftMargin;
            newLine=false;
            if(y>pageHeight) { 
              newPage=true;
            }
          }
          if(newPage==true) {
            // Page 99 is the last of the 100, so the text after it is dropped.
            if(pageCount==99) { break; }
            pageCount=pageCount + 1;
            pageGraphics=pages[pageCount].getGraphics();
            newPage=false;
            // On a new page the first baseline sits one line height below the top of the page.
            y=lineHeight;
            x=leftMargin;
            newLine=false;
          }
          String word="";
          state=0;
          // Only the first '<' in what is left of the line is looked at, and a tag counts only if
          // its first match is at that spot.
          tagPos=line.indexOf("<");
          if(tagPos>-1) {
            if(line.indexOf("<URL")==tagPos) { 
              state=1;
            }
            if(line.indexOf("</URL>")==tagPos) { 
              state=2;
            }
            if(line.indexOf("<COLOR")==tagPos) { 
              state=3;
            }
            if(line.indexOf("</COLOR>")==tagPos) { 
              state=4;
            }
            if(line.indexOf("<FONT")==tagPos) {
              state=5;
            }
            if(line.indexOf("</FONT>")==tagPos) {
              state=6;
            }
            if(line.indexOf("<INDENT")==tagPos) {
              state=9;
            }
            if(line.indexOf("</INDENT>")==tagPos) {
              state=10;
            }            
            if(line.indexOf("<LINEBREAK>")==tagPos) {
              state=11;
            }            
            if(line.indexOf("<PAGEBREAK>")==tagPos) {
              state=12;
            }
            if(line.indexOf("<PAUSE")==tagPos) {
              state=13;
            }
            if(line.indexOf("<IMG")==tagPos) {
              state=14;
            }
          }
          // Each tag case takes the text before the tag as word, reads any value between the tag
          // name and '>', and cuts the line down to what follows the tag.
          switch(state) {
            case(1): { // Open URL
              word=line.substring(0,tagPos);
              closePos=line.indexOf(">");
              if(closePos>-1) {
                // Example: "see <URL page.htm,_blank>here</URL>" gives word "see ", link
                // "page.htm" and target "_blank"; the last comma is used, so commas earlier in the
                // URL stay in it.
                String token=line.substring(tagPos+5,closePos);
                commaPos=token.lastIndexOf(",");
                if(commaPos>-1) {
                  linkUrl=token.substring(0,commaPos);
                  linkTarget=token.substring(commaPos+1);
                } else {
                  linkUrl=token;
                  linkTarget="_self";
                }
                // topy is the top of the current line, so the link area starts above the baseline
                // at the line's full height.
                if(maxHeight>lineHeight) {
                  topy=y-maxHeight;
                } else {
                  topy=y-lineHeight;
                }
                line=line.substring(closePos+1);            
              } else {
                // With no '>', the tag name is dropped and the case is handled as plain text.
                state=0;
                line=line.substring(tagPos+5);
              }
              break;
            }
            case(2): { // Close URL
              word=line.substring(0,tagPos);
              line=line.substring(tagPos+6);
              metrics=getFontMetrics(currentFont);
              // x has not yet moved past word here, so adding the word's width gives where the
              // link text ends.
              int rightx=x+metrics.stringWidth(word);
              if(maxHeight>lineHeight) {
                // A link that began on an earlier line makes y-topy larger than one line, so the
                // area is widened to the full applet width.
                if(y-topy>(maxHeight)) {
                  rightx=width;
                }              
              } else {
                if(y-topy>lineHeight) {
                  rightx=width;
                }              
              }
              areas.addElement(new Areadata(pageCount,
                topy,leftx,y,rightx,3,linkUrl,linkTarget));            
              break;
            }
            case(3): { // Open Color
              closePos=line.indexOf(">");
              if(closePos>-1) {
                word=line.substring(0,tagPos);
                // The colour value may be r,g,b numbers, #RRGGBB or a colour name, as accepted by
                // verifyclr.
                String token=line.substring(tagPos+7,closePos);
                tagColor=verifyclr(token,
                   "#000000",",");
                line=line.substring(closePos+1);            
              } else {
                state=0;
                line=line.substring(tagPos+7);
              }
              break;
            }
            case(4): { // Close Color
              word=line.substring(0,tagPos);
              line=line.substring(tagPos+8);
              break;
            }
            case(5): { // Open Font
              word=line.substring(0,tagPos);
              closePos=line.indexOf(">");
              if(closePos>-1) {
                String token=line.substring(tagPos+6,closePos);
                tagFont=verifyfnt(token,
                  "Courier,N,12",",");
                line=line.substring(closePos+1);            
              } else {
                state=0;
                line=line.substring(tagPos+5);
              }
              break;
            }
            case(6): { // Close Font
              word=line.substring(0,tagPos);
              line=line.substring(tagPos+7);
              break;
            }
            case(9): { // Open Indent
              word=line.substring(0,tagPos);
              closePos=line.indexOf(">");
              if(closePos>-1) {
                String token=line.substring(tagPos+8,closePos);
                tagIndent=verifyint(token);
                line=line.substring(closePos+1);            
              } else {
                state=0;
                line=line.substring(tagPos+7);
              }
              break;
            }
            case(10): { // Close Indent
              word=line.substring(0,tagPos);
              line=line.substring(tagPos+9);
              break;
            }
            case(11): { // Linebreak
              word=line.substring(0,tagPos);
              line=line.substring(tagPos+11);
              newLine=true;
              break;
            }
            case(12): { // Pagebreak
              word=line.substring(0,tagPos);
              line=line.substring(tagPos+11);
              newPage=true;
              break;
            }
            case(13): { // Page Pause
              word=line.substring(0,tagPos);
              closePos=line.indexOf(">");
              if(closePos>-1) {
                String token=line.substring(tagPos+7,closePos);
                // Sets the pause for the page being laid out, in whole seconds: "<PAUSE 2.4>"
                // gives 2000 ms.
                pauseTimes[pageCount]=(int)Math.round(verifydbl(token))*1000;
                line=line.substring(closePos+1);            
              } else {
                state=0;
                line=line.substring(tagPos+6);
              }
              break;
            }
            case(14): { // Image
              word=line.substring(0,tagPos);
              closePos=line.indexOf(">");
              if(closePos>-1) {
                // The image is loaded in full here, so its size is known when it is placed below.
                image=downloadImage(line.substring(tagPos+5,closePos));
                line=line.substring(closePos+1);            
              } else {
                state=0;
                line=line.substring(tagPos+5);
              }
              break;
            }
          }
          // When no tag applies and no text came before one, the rest of the line is drawn as is,
          // including any unknown '<'.
          if(word.length()<1&&state==0) {
            word=line;
            line="";
          }
          // The word is drawn in the colour and font that held before the tag, and the tag's
          // change takes effect in the switch that follows.
          pageGraphics.setColor(currentColor);
          pageGraphics.setFont(currentFont);
          pageGraphics.drawString(word,x,y);
          metrics=getFontMetrics(currentFont);
          x=x+metrics.stringWidth(word);
          switch(state) {
            case(1): { // Open URL
              // The link starts here, after the text before the tag.
              leftx=x;
              colorBeforeLink=currentColor;
              currentColor=linkColor;
              break;
            }
            case(2): { // Close URL
              currentColor=colorBeforeLink;
              break;
            }
            case(3): { // Open Color
              currentColor=tagColor;
              break;
            }
            case(4): { // Close Color
              currentColor=textColor;
              break;
            }
            case(5): { // Open Font
              currentFont=tagFont;
              break;
            }
            case(6): { // Close Font
              currentFont=font;
              break;
            }
            case(9): { // Open Indent
              // At the start of a line the new indent applies right away; in the middle of a line
              // the indent begins on a new line.
              if(x==leftMargin) {
                x=tagIndent;
              } else {
                newLine=true;
              }
              leftMargin=tagIndent;
              break;
            }
            case(10): { // Close Indent
              leftMargin=indent;
              break;
            }
            case(14): {// Image
              // The image is placed so that its top is near the top of the current line, and x
              // moves past it so the text after it follows on.
              pageGraphics.drawImage(image,x,y-lineHeight+2,this);
              x+=image.getWidth(imageObserver);
              if(image.getHeight(imageObserver)>maxHeight) { 
                maxHeight=image.getHeight(imageObserver);
              }
              break;
            }
          }
          if(line.length()<1) {
            fin=true;
          }
        }
      }
    } catch (IOException ioe) {
      System.out.println("IO Error:"+ioe.getMessage());
      loadError=true;
      paint(getGraphics());
    }
  }
      
  public final Image downloadImage(String imgName) {
    // The media tracker blocks until the image has finished loading, so its width and height are
    // known.
    MediaTracker tracker=new MediaTracker(this);
    Image im=getImage(getCodeBase(),imgName);
    
    tracker.addImage(im,0);
    
    try {
      showStatus("Loading Image...");
      tracker.waitForID(0);
      showStatus("");
    }
    catch (InterruptedException e) { 
      // If the wait is interrupted, a blank image the size of the applet is returned in place of
      // the picture.
      return createImage(size().width,size().height);
    }
    
    int width=im.getWidth(this);
    int height=im.getHeight(this);
    
    // The pixels are copied into an int array and turned back into an image, so the result is held
    // in memory and drawn at once.
    int[] rgb=new int[width*height];
    
    PixelGrabber grabber=new PixelGrabber(im,0,0,width,height,rgb,0,width);
    
    try { grabber.grabPixels(); }
    catch (InterruptedException e) { 
      System.err.println("interrupted waiting for pixels!");   
      showStatus("Image loading error");
      return createImage(size().width,size().height);
    }
    
    // An aborted grab also gives a blank image sized to the applet.
    if ((grabber.status() & ImageObserver.ABORT) != 0) {
      System.err.println("image fetch aborted or errored");    
      showStatus("Image loading error");
      return createImage(size().width,size().height);
    }
    
    return createImage(new MemoryImageSource(width,height,rgb,0,width));
    
  }

  /**
   * Returns the default only for null or ""; a string of spaces is kept as it is.
   */
  public static final String verifystr(String inputString,
    String defaultString) {
    // Checks a string to see if it is null or empty and if so returns 
    // the default string
    String tempString=" ";
    if (inputString == null||inputString.equals("")) {
      tempString=defaultString;
    } else {
      tempString=inputString;
    }
    return tempString;
  }
  
  /**
   * Reads name, style and size in that order; for example "Arial,b,14" gives Arial bold 14, and
   * missing parts keep Courier, plain and 12.
   */
  public static final Font verifyfnt(String fontSpec,String defaultSpec,
    String separator) {
    // Extracts a Font description from a string of the font name, style
    // and size, split by the given separator.
    String fontName="Courier";
    String tempFontStyle="N";
    String tmpStr="";
    int tempFontSize=12;
    try {
      // A null spec makes trim throw; the empty string stays, so verifystr below uses the default
      // spec.
      tmpStr=fontSpec.trim();
      } catch (Exception localException) { }
      String fontStr=verifystr(tmpStr,defaultSpec);
      StringTokenizer tokens=new StringTokenizer(fontStr,separator);
      Font resultFont;
      try {
        if(tokens.hasMoreTokens()) {
          fontName=tokens.nextToken();
        }
        if(tokens.hasMoreTokens()) {
          tempFontStyle=tokens.nextToken();
          tempFontStyle=tempFontStyle.toUpperCase();
        }
        if(tokens.hasMoreTokens()) {
          tempFontSize=Integer.parseInt(
          tokens.nextToken());
        }
        // The style is matched after upper-casing: B, I, BI or IB, and any other letter gives
        // plain.
        if(tempFontStyle.equals("B")) {
          resultFont=new Font(fontName,
          Font.BOLD,tempFontSize);
        } else {
          if(tempFontStyle.equals("I")) {
          resultFont=new Font(fontName,
          Font.ITALIC,
          tempFontSize);
      } else {
        if((tempFontStyle.equals("BI"))||(tempFontStyle.equals("IB"))) {
          resultFont=new Font(fontName,
          Font.BOLD+Font.ITALIC,
          tempFontSize);
        } else {
          resultFont=new Font(fontName,
          Font.PLAIN,tempFontSize);
        }
      }
    }
   } catch (Exception e) {
     // A size that is not a number lands here and gives Courier plain 12.
     resultFont=new Font("Courier",Font.PLAIN,12);
   }
   return resultFont;
  }
  
  /**
   * Accepts r,g,b numbers, #RRGGBB or a colour name; later checks override earlier ones, so a hex
   * or named value replaces the black set when its numbers fail to parse.
   */
  public static final Color verifyclr(String inputString,String defaultString,
    String separator) {
    // Turn an x,y,z string into a color value
    String tempString=" ";
    int red=0,green=0,blue=0;
    Color tempColor;
    try {
      if (inputString == null||inputString.equals("")) {
        tempString=defaultString;
      } else {
        tempString=inputString;
      }
      tempString=tempString.trim();
    }  catch (Exception e) { tempString=
      String.valueOf(red)+separator+String.valueOf(green)+separator
              +String.valueOf(blue); }
    tempString=verifystr(tempString,
    defaultString);
    tempColor=new Color(0,0,0);
    StringTokenizer tokens=new StringTokenizer(tempString,separator);
    try {
      if(tokens.hasMoreTokens()) {
        // Signs are dropped, and missing parts stay 0: "200" gives red 200, green 0, blue 0.
        red=Math.abs(Integer.parseInt(tokens.nextToken()));
      }
      if(tokens.hasMoreTokens()) {
        green=Math.abs(Integer.parseInt(tokens.nextToken()));
      }
      if(tokens.hasMoreTokens()) {
        blue=Math.abs(Integer.parseInt(tokens.nextToken()));
      }
      // A part above 255 makes the Color constructor throw, which leads to black.
      tempColor=new Color(red,green,blue);
    }
    catch (Exception e) {
      tempColor=new Color(0,0,0);
    }
    if(tempString.startsWith("#"))  {
      // Example: "#FF8000" gives 255, 128 and 0.
      red=hexconvert(tempString.substring(1,3));
      green=hexconvert(tempString.substring(3,5));
      blue=hexconvert(tempString.substring(5,7));
      tempColor=new Color(red,green,blue);
    }
    // Names must match the whole trimmed string, ignoring case.
    if(tempString.equalsIgnoreCase("red")) {
      tempColor=new Color(255,0,0);
    }
    if(tempString.equalsIgnoreCase("light red")) {
      tempColor=new Color(255,75,75);
    }
    if(tempString.equalsIgnoreCase("dark red")) {
      tempColor=new Color(100,0,0);
    }
    if(tempString.equalsIgnoreCase("green")) {
      tempColor=new Color(0,255,0);
    }
    if(tempString.equalsIgnoreCase("light green")) {
      tempColor=new Color(75,255,75);
    }
    if(tempString.equalsIgnoreCase("dark green")) {
      tempColor=new Color(0,100,0);
    }
    if(tempString.equalsIgnoreCase("blue")) {
      tempColor=new Color(0,0,255);
    }
    if(tempString.equalsIgnoreCase("light blue")) {
      tempColor=new Color(75,75,255);
    }
    if(tempString.equalsIgnoreCase("dark blue")) {
      tempColor=new Color(0,0,100);
    }
    if(tempString.equalsIgnoreCase("orange")) {
      tempColor=new Color(255,128,0);
    }
    if(tempString.equalsIgnoreCase("light orange")) {
      tempColor=new Color(255,175,100);
    }
    if(tempString.equalsIgnoreCase("dark orange")) {
      tempColor=new Color(208,104,0);
    }
    if(tempString.equalsIgnoreCase("yellow")) {
      tempColor=new Color(255,255,0);
    }
    if(tempString.equalsIgnoreCase("light yellow")) {
      tempColor=new Color(255,255,100);
    }
    if(tempString.equalsIgnoreCase("dark yellow")) {
      tempColor=new Color(200,200,0);
    }
    if(tempString.equalsIgnoreCase("pink")) {
      tempColor=new Color(255,128,128);
    }
    if(tempString.equalsIgnoreCase("light pink")) {
      tempColor=new Color(255,172,172);
    }
    if(tempString.equalsIgnoreCase("dark pink")) {
      tempColor=new Color(255,77,77);
    }
    if(tempString.equalsIgnoreCase("purple")) {
      tempColor=new Color(255,0,255);
    }
    if(tempString.equalsIgnoreCase("light purple")) {
      tempColor=new Color(255,100,255);
    }
    if(tempString.equalsIgnoreCase("dark purple")) {
      tempColor=new Color(140,0,140);
    }
    if(tempString.equalsIgnoreCase("grey")) {
      tempColor=new Color(127,127,127);
    }
    if(tempString.equalsIgnoreCase("light grey")) {
      tempColor=new Color(200,200,200);
    }
    if(tempString.equalsIgnoreCase("dark grey")) {
      tempColor=new Color(50,50,50);
    }
    if(tempString.equalsIgnoreCase("black")) {
      tempColor=new Color(0,0,0);
    }
    if(tempString.equalsIgnoreCase("white")) {
      tempColor=new Color(255,255,255);
    }
    return tempColor;
  }
  
  /**
   * Each of the two characters is matched against 0 to 9 and A to F in either case; any other
   * character counts as 0, as does a string shorter than two. Example: "8C" gives 8*16+12=140.
   */
  public static final int hexconvert(String hexString) {
    // Converts a two digit hex string to an int
    String tempString="00";
    try {
      tempString=hexString.trim();
    }  catch (Exception e) { tempString="00"; }
    if(tempString.length()<2) {
      tempString="00";
    }
    int upper=0;
    int lower=0;
    if(tempString.substring(0,1).equalsIgnoreCase("0")) {
      upper=0;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("1")) {
      upper=1;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("2")) {
      upper=2;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("3")) {
      upper=3;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("4")) {
      upper=4;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("5")) {
      upper=5;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("6")) {
      upper=6;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("7")) {
      upper=7;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("8")) {
      upper=8;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("9")) {
      upper=9;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("A")) {
      upper=10;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("B")) {
      upper=11;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("C")) {
      upper=12;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("D")) {
      upper=13;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("E")) {
      upper=14;
    }
    if(tempString.substring(0,1).equalsIgnoreCase("F")) {
      upper=15;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("0")) {
      lower=0;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("1")) {
      lower=1;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("2")) {
      lower=2;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("3")) {
      lower=3;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("4")) {
      lower=4;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("5")) {
      lower=5;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("6")) {
      lower=6;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("7")) {
      lower=7;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("8")) {
      lower=8;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("9")) {
      lower=9;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("A")) {
      lower=10;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("B")) {
      lower=11;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("C")) {
      lower=12;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("D")) {
      lower=13;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("E")) {
      lower=14;
    }
    if(tempString.substring(1,2).equalsIgnoreCase("F")) {
      lower=15;
    }
    return (upper*16)+lower;
  }
  
  
  /**
   * Only the first character counts, in either case: "True" and "t" give true, "yes" gives false;
   * null or empty uses the default instead.
   */
  public final static boolean verifybool(String inputString,
      String defaultString) {
    // Returns boolean value of true if first character of string is a 'T'
    boolean tempBool=false;
    if (inputString == null||inputString.length() < 1) {
      inputString=defaultString;
    }
    if(inputString.toLowerCase().substring(0,1).equals("t")) {
      tempBool=true;
    }
    return tempBool;
  }
  
  /**
   * Null or non-numeric input gives 0; surrounding spaces are trimmed, so " 12 " gives 12.
   */
  public final static int verifyint(String inputString) {
    // Returns an int value from verified string
    String tempString="0";
    int returnVal;
    try {
      tempString=inputString.trim();
      } catch (Exception e) { tempString="0"; }
    try {
      returnVal=Integer.parseInt(tempString);
      } catch (Exception e) { returnVal=0; }
    return(returnVal);
  }

  /**
   * The value is converted through float, so it keeps float precision; null or bad input gives
   * 0.0, for example "2.5" gives 2.5 and "abc" gives 0.0.
   */
  public final static double verifydbl(String inputString) {
    // Performs straight conversion or str2dbl for double data type
    String tempString="0.0";
    double returnVal;
    try {
      tempString=inputString.trim();
      } catch (Exception e) { tempString="0.0"; }
    try {
      returnVal=Double.valueOf(tempString).floatValue();
      } catch (Exception e) { returnVal=0.0; }
    return(returnVal);
  }    
       
}
