/*
 * Tests the WallClock applet by acting as both its AppletStub and its AppletContext. Before each
 * test, page() fills the parameter map and points the document base at the target directory.
 * open() builds the applet inside a frame that is never shown and calls init. loaded()
 * additionally runs the applet thread until the image has loaded, then stops it, so paint can be
 * called directly into an offscreen image. Tests then count pixels of given colours, dispatch
 * mouse events, and check the status texts and shown documents recorded by the context methods at
 * the end.
 */
import static org.junit.Assert.*;

import java.applet.*;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.*;

/* The test class plays the page: it hands WallClock its parameters and a document base, serves its
   image with the AWT toolkit, and records what it shows. The image is the page's own, target/face.png. */
public class WallClockTest implements AppletStub, AppletContext {
   /**
    * Recorded in the two-argument showDocument format, URL then a space then target, so the vendor
    * page is expected to open in _blank.
    */
   static final String VENDOR_PAGE="http://www.appletvendor.example/cgi-bin/unregistered.cgi?p=WallClock _blank";
   /**
    * Served through getParameter; a name never put here yields null.
    */
   final Map<String,String> params=new HashMap<>();
   /**
    * Vector's synchronized methods let the applet's own thread append status text while the test
    * thread reads it.
    */
   final List<String> status=new Vector<>();
   final List<String> documents=new Vector<>();
   URL base;
   Frame frame;
   WallClock clock;

   /**
    * Runs before every test, so a test can override one parameter and then call open.
    */
   @Before public void page() throws Exception {
       // The center 140 140 is half of the 280x280 size that open gives the applet.
       String p[][]={{"regcode",""},{"loading","0"},{"image","face.png"},{"border","2"},{"delay","30"},
           {"url","clock.html|_top"},{"center","140 140"},{"hcolor","0 0 160"},{"hlen","60"},
           {"mcolor","0 128 0"},{"mlen","95"},{"scolor","200 0 0"},{"slen","110"}};
       for(String kv[]:p) params.put(kv[0],kv[1]);
       // The trailing slash matters: relative names such as face.png resolve to target/face.png,
       // whereas without it resolution would drop the target segment.
       base=new URL("file","localhost",new File("target").getAbsolutePath()+"/");
   }

   @After public void close() throws Exception {
       // Stopping first keeps a runner thread from outliving its test.
       if(clock!=null) clock.stop();
       if(frame!=null) frame.dispose();
   }

/* Creates the applet in a frame, as a host does, and calls init */
   WallClock open() {
       // A test that opens the applet twice must not leave the first frame behind.
       if(frame!=null) frame.dispose();
       clock=new WallClock();
       // The stub must be set before init, which reads its parameters through this class.
       clock.setStub(this);
       clock.setSize(280,280);
       frame=new Frame();
       // A null layout keeps a layout manager from resizing the applet away from 280x280.
       frame.setLayout(null);
       frame.add(clock);
       // Gives the components native peers without showing the frame; AWT needs a peer before
       // createImage returns an offscreen image.
       frame.addNotify();
       clock.init();
       return clock;
   }

/* Starts the applet until run has loaded the image, then stops it, so that the test paints alone */
   WallClock loaded() throws Exception {
       open().start();
       // The reference is saved here because stop clears clock.runner.
       Thread runner=clock.runner;
       waitFor(() -> clock.imageLoaded);
       clock.stop();
       // Joining ensures run has returned, so no other thread paints or changes state during the
       // test.
       runner.join();
       // The toolkit loads images asynchronously, so the tracker waits until the pixels are
       // complete; for a missing image it returns with an error status instead.
       MediaTracker tracker=new MediaTracker(clock);
       tracker.addImage(clock.image,0);
       tracker.waitForAll();
       clock.remainingSeconds=0; // the wall clock's tenth minute may have started the notice
       // Drops anything the runner opened, so later assertions see only the test's own events.
       documents.clear();
       return clock;
   }

   static void waitFor(BooleanSupplier condition) throws InterruptedException {
       // Polls every 20 ms for at most 500 rounds, about ten seconds, and the final assert fails
       // the test if the condition is still false.
       for(int t=0;t<500 && !condition.getAsBoolean();t++) Thread.sleep(20);
       assertTrue(condition.getAsBoolean());
   }

   BufferedImage paint() {
       BufferedImage screen=new BufferedImage(280,280,BufferedImage.TYPE_INT_RGB);
       // The screen starts all black, so only pixels that paint draws carry other colours.
       clock.paint(screen.getGraphics());
       return screen;
   }

   static int count(BufferedImage screen,Color color) {
       int n=0;
       for(int y=0;y<screen.getHeight();y++)
           for(int x=0;x<screen.getWidth();x++) if(screen.getRGB(x,y)==color.getRGB()) n++;
       return n;
   }

   void mouse(int id) {
       // A single event at (10,10) with click count 1, dispatched synchronously to the applet's
       // listeners.
       clock.dispatchEvent(new MouseEvent(clock,id,0,0,10,10,1,false));
   }

   String lastStatus() {
       // Throws if nothing has been shown yet.
       return status.get(status.size()-1);
   }

   @Test public void initReadsEveryParameterAndStaysUnregistered() {
       open();
       // The width comes from setSize(280,280), which open calls before init.
       assertEquals(280,clock.width);
       assertEquals(0,clock.loadingStyle);
       assertEquals("face.png",clock.imageUrl);
       assertEquals(2,clock.border);
       assertEquals(30,clock.delay);
       assertEquals("clock.html",clock.linkUrl);
       assertEquals("_top",clock.linkTarget);
       assertEquals(140,clock.centerX);
       assertEquals(140,clock.centerY);
       assertEquals(new Color(0,0,160),clock.hourColor);
       assertEquals(new Color(0,128,0),clock.minuteColor);
       assertEquals(new Color(200,0,0),clock.secondColor);
       assertEquals(60,clock.hourLength);
       assertEquals(95,clock.minuteLength);
       assertEquals(110,clock.secondLength);
       assertFalse(clock.registered);
   }

   @Test public void registrationCodesThatDoNotMatchLeaveItUnregistered() {
       // Too short; then twenty characters that decode to twenty zeros, so every field is a number
       // and none matches.
       for(String code:new String[] {"WALLCLOCK","WALLCLOCKWALLCLOCKWA"}) {
           params.put("regcode",code);
           assertFalse(open().registered);
       }
       params.put("regcode","00000000000000000000"); // decodes to letters
       try {
           open();
           fail("a field with a letter is not a number");
       } catch(NumberFormatException e) { }
   }

   @Test public void runLoadsTheImageFromTheDocumentBase() throws Exception {
       loaded();
       assertTrue(status.contains("Image 'face.png' (280x280) ready"));
       params.put("image","missing.png"); // a missing image ends the wait too, and the clock is drawn
       loaded();
       assertTrue(count(paint(),clock.secondColor)>0);
   }

   @Test public void paintDrawsTheImageTheHandsAndTheBorder() throws Exception {
       loaded();
       BufferedImage screen=paint();
       // The image's corner pixel should appear at (2,2), offset by the two-pixel border.
       int face=ImageIO.read(new File("target/face.png")).getRGB(0,0);
       // A brighter top-left edge and a darker bottom-right edge; (278,278) lies in the
       // bottom-right band made of pixels 278 and 279.
       assertEquals(clock.borderColor.brighter().getRGB(),screen.getRGB(1,1));
       assertEquals(clock.borderColor.darker().getRGB(),screen.getRGB(278,278));
       assertEquals(face,screen.getRGB(2,2)); // the image, just inside the two-pixel border
       // Each hand alone, so that none covers another whatever the time.
       int lengths[]={clock.hourLength,clock.minuteLength,clock.secondLength};
       Color colors[]={clock.hourColor,clock.minuteColor,clock.secondColor};
       for(int i=0;i<3;i++) {
           // The other two hands get length zero, and the bound is loose: a 60-pixel hour hand at
           // 45 degrees still covers about 43 pixels, which is more than 30.
           clock.hourLength=i==0 ? lengths[0] : 0;
           clock.minuteLength=i==1 ? lengths[1] : 0;
           clock.secondLength=i==2 ? lengths[2] : 0;
           assertTrue(count(paint(),colors[i])>lengths[i]/2);
       }
   }

   @Test public void hoverShowsTheLinkAndTheEvaluationString() throws Exception {
       loaded();
       // Baseline count before hovering, compared both during and after the hover.
       int white=count(paint(),Color.white);
       mouse(MouseEvent.MOUSE_MOVED);
       assertEquals("clock.html",lastStatus());
       assertTrue(count(paint(),Color.white)>white);
       mouse(MouseEvent.MOUSE_EXITED);
       assertEquals("WallClock (C) appletvendor.example 2006",lastStatus());
       assertEquals(white,count(paint(),Color.white));
   }

   @Test public void clickOpensTheLinkInItsTarget() throws Exception {
       open();
       mouse(MouseEvent.MOUSE_PRESSED);
       // The relative link is resolved against the document base, and its target is appended by
       // the two-argument showDocument.
       assertEquals(Arrays.asList(new URL(base,"clock.html")+" _top"),documents);
   }

   @Test public void aLinkStartingWithNoneShowsAndOpensNothing() {
       // The value begins with a space before none, yet the status shows an empty string and
       // nothing opens.
       params.put("url"," none|_top");
       open();
       mouse(MouseEvent.MOUSE_MOVED);
       assertEquals("",lastStatus());
       mouse(MouseEvent.MOUSE_PRESSED);
       assertEquals(Arrays.asList(),documents);
   }

   @Test public void noticeCountsDownAndAClickOpensTheVendorPage() throws Exception {
       loaded();
       // Any nonzero count makes paint draw the notice; two different counts must give different
       // frames.
       clock.remainingSeconds=1;
       BufferedImage one=paint();
       clock.remainingSeconds=7;
       BufferedImage seven=paint();
       assertEquals(Color.black.getRGB(),seven.getRGB(0,0));
       assertTrue(count(seven,Color.yellow)>0);
       assertFalse(Arrays.equals(one.getRGB(0,0,280,280,null,0,280),seven.getRGB(0,0,280,280,null,0,280)));
       // While the notice is showing, a click opens the vendor page rather than the configured
       // link.
       mouse(MouseEvent.MOUSE_PRESSED);
       assertEquals(Arrays.asList(VENDOR_PAGE),documents);
       assertTrue(clock.clicked);
   }

   @Test public void startRunsOneThreadStopEndsItDestroyDropsTheBuffer() throws Exception {
       open().start();
       Thread runner=clock.runner;
       // A second start while running must keep the same thread.
       clock.start();
       assertSame(runner,clock.runner);
       clock.stop();
       // The timeout makes a thread that never ends fail the assertion below instead of blocking
       // the run.
       runner.join(5000);
       assertFalse(runner.isAlive());
       assertNull(clock.runner);
       clock.destroy();
       assertNull(clock.buffer);
       assertNull(clock.bufferGraphics);
   }

   // AppletStub
   public boolean isActive() { return true; }
   public URL getDocumentBase() { return base; }
   public URL getCodeBase() { return base; }
   public String getParameter(String name) { return params.get(name); }
   public AppletContext getAppletContext() { return this; }
   public void appletResize(int width,int height) { }

   // AppletContext
   public AudioClip getAudioClip(URL url) { return null; }
   /**
    * Returns at once and loads in the background, which is why loaded uses a MediaTracker.
    */
   public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
   public Applet getApplet(String name) { return null; }
   public Enumeration<Applet> getApplets() { return null; }
   /**
    * The one-argument form records the URL alone, without a target.
    */
   public void showDocument(URL url) { documents.add(url.toString()); }
   public void showDocument(URL url,String target) { documents.add(url+" "+target); }
   public void showStatus(String text) { status.add(text); }
   public void setStream(String key,InputStream stream) { }
   public InputStream getStream(String key) { return null; }
   public Iterator<String> getStreamKeys() { return null; }
}
