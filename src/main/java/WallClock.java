/*
 * Shows an analog clock as an applet, drawing hour, minute and second hands over a background
 * image named by a page parameter. init reads every setting from applet parameters and decides
 * registration from the page's host name or a regcode parameter, then start launches a thread
 * whose run first waits for the image and then calls paint every delay milliseconds. paint
 * composes each frame in the offscreen buffer before copying it to the screen. In unregistered
 * copies, run also drives a timed notice that paint shows instead of the clock, and the mouse
 * handlers show status text and open the configured link or the registration page.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class WallClock extends Applet implements Runnable {
   /**
    * Thread running run; stop sets it to null, which ends run's loop on its next check.
    */
   Thread runner=null;									   
   Graphics bufferGraphics;								   
   Image buffer;
   int width,height;                                
   /**
    * Milliseconds the run loop sleeps between frames, overwritten by the delay parameter.
    */
   int delay=100;                                   

   Image image;                                     
   String imageUrl;                                 
   boolean imageLoaded=false;                       
   boolean hovering=false;                          
   String linkUrl=null;                             
   String linkTarget;                               
   int border=0;                                    
   boolean registered=false;                        
   /**
    * 1 makes run paint a white "Loading" screen while the image downloads; other values skip it.
    */
   int loadingStyle=1;                              

   Date now;
   Color hourColor;
   Color minuteColor;
   Color secondColor;
   Color faceColor=new Color(20,20,20);
   Color borderColor=new Color(220,220,220);
   int hours;
   int minutes;
   int seconds;
   int hourLength;
   int minuteLength;
   int secondLength;
   int centerX;
   int centerY;
   int handX;
   int handY;

   int remainingSeconds=0; // countdown shown on the registration notice
   boolean clicked=false;  

	/**
	 * Every parameter read here must be present: getParameter gives null for a missing one, so
	 * trim or Integer.parseInt fails and init throws. The url parameter needs a target after a
	 * pipe, as in "page.html|_top", or parts[1] is out of bounds; center takes "x y" and each
	 * colour "r g b", space separated. checkRegistration runs first and the buffer is created
	 * last, since paint draws into it.
	 */
	public final void init() {                                        
       super.init();
       width=size().width;
       height=size().height;
       resize(width,height);

       checkRegistration();

       loadingStyle=Integer.parseInt(getParameter("loading"));    
       imageUrl=getParameter("image");                                   
       border=Integer.parseInt(getParameter("border"));                  
       delay=Integer.parseInt(getParameter("delay"));                    
       String parts[]=splitPipes(getParameter("url").trim());            
       linkUrl=parts[0];                                                 
       linkTarget=parts[1];                                              
       int center[]=parseInts(getParameter("center"));
       centerX=center[0];
       centerY=center[1];
       int hcolor[]=parseInts(getParameter("hcolor"));
       hourColor = new Color(hcolor[0], hcolor[1], hcolor[2]);
       hourLength=Integer.parseInt(getParameter("hlen"));
       int mcolor[]=parseInts(getParameter("mcolor"));
       minuteColor = new Color(mcolor[0], mcolor[1], mcolor[2]);
       minuteLength=Integer.parseInt(getParameter("mlen"));
       int scolor[]=parseInts(getParameter("scolor"));
       secondColor = new Color(scolor[0], scolor[1], scolor[2]);
       secondLength=Integer.parseInt(getParameter("slen"));

       buffer=createImage(width,height);                                  
       bufferGraphics=buffer.getGraphics();                              
   }

   
/* Split string at | symbols */
   final String[] splitPipes(String str) {      
       // Empty pieces are dropped, so "a||b" gives two elements, not three.
       StringTokenizer st=new StringTokenizer(str,"|");
       String list[]=new String[st.countTokens()];
       for(int i=0;i<list.length;i++) list[i]=st.nextToken();
       return list;
   }

/* Parse space separated integers */
   final int[] parseInts(String str) {      
       StringTokenizer st=new StringTokenizer(str," ");
       int list[]=new int[st.countTokens()];
       for(int i=0;i<list.length;i++) list[i]=Integer.parseInt(st.nextToken());
       return list;
   }   
   
/* Create thread */
   public final void start() {                                            
       if(runner==null) {
           runner=new Thread(this); runner.start();
       }
   }

/* Kill thread */
   public final void stop() {                                                         
       // Clearing runner is what the run loop watches to leave its while loop.
       if(runner!=null) if(runner.isAlive()) runner.stop(); runner=null;
       System.gc();                                                            
   }

/* Applet destructor, it is called when page is unloaded */
   public final void destroy() {                                                    
       if(buffer!=null) buffer.flush(); buffer=null;                                 
       if(bufferGraphics!=null) bufferGraphics.dispose(); bufferGraphics=null;                           
       System.gc();                                                                
   }   
   
   
/* Applet thread: loads the image, then redraws the clock periodically */
   public final void run() {                                                                   
       // Loading happens once per applet instance; a later start skips straight to the redraw
       // loop.
       if(!imageLoaded) {                                                          
          int x,y;                                                 
          Graphics g=getGraphics();                                                 
          if(loadingStyle==1) {
              g.setColor(Color.white);
              g.fillRect(0,0,width,height); 
              g.setColor(Color.black);
              g.drawString("Loading \""+imageUrl+"\"...",border+2,30);                                     
          }    
                                                           
          image=getImage(getDocumentBase(),imageUrl);                              
          
          x=-1; y=-1;
          // getWidth and getHeight return -1 until the image's size is known, so this polls every
          // 20 ms until both are non-negative, or until the image fails to load.
          while((x<0 || y<0) && (checkImage(image,this)&ERROR)==0) {  
                x=image.getWidth(this); y=image.getHeight(this);
                try { Thread.sleep(20); } catch(Exception e) { }                                                 
          }
          
          showStatus("Image '"+imageUrl+"' ("+x+"x"+y+") ready");                     
          imageLoaded=true;                                                              
          g.dispose();
       }    
       
       System.gc();                                                                      

       int counter=0;
       Graphics g=getGraphics();
       
       while(Thread.currentThread()==runner) {
             // Requests a collection roughly every 101 frames rather than every frame.
             if(counter++>100) { counter=0;                                     
                System.gc();                                                   
             }
             paint(g); 
             try { Thread.sleep(delay); }                                                  
             catch(InterruptedException e) { }                                         
             
             // For an unregistered copy, the first 20 seconds of every tenth minute set a
             // countdown that paint shows; at 12:30:15 remainingSeconds is 5, and outside that
             // window it is 0, so the clock returns.
             if(!registered) {
                Date d=new Date();
                if(d.getMinutes()%10==0 && d.getSeconds()<=20) {
                   remainingSeconds=20-d.getSeconds();
                   
                   // Once fewer than 3 seconds remain and the user has not clicked the notice, the
                   // registration page is opened in the current window on every loop pass until
                   // the window closes.
                   if(remainingSeconds<3 && !clicked) {
                       try {
                          URL u=new URL(getDocumentBase(),"http://www.appletvendor.example/cgi-bin/unregistered.cgi?p=WallClock");
                          getAppletContext().showDocument(u);
                       } catch(Exception e) { e.printStackTrace(); }
                   }
                } else {
                  remainingSeconds=0;                 
                }  
             }
       }
       g.dispose();
   }    

   
/* Decodes the registration code, using 'code' as the key */
   private String buildCode(String password,String code) {
       // Runs over password one character at a time with key characters taken in turn, wrapping
       // through idx. For each, it finds lr with (lr + keyDigit) mod 36 equal to the password
       // character's base-36 digit and appends lr as a digit; for key 'W' (32) and password '5',
       // lr is 9, so '9' is output.
       int idx=0,p2=0,lr=0;
       String output="";
       int lk=code.length();

       String enc=password.toUpperCase();
       String key=code.toUpperCase();
       for(int t=0;t<enc.length();t++) {
           char buff2=key.charAt(idx);
           if(buff2>='0' && buff2<='9') p2=buff2-'0';
           else if(buff2>='A' && buff2<='Z') p2=10+buff2-'A';

           char buff1=enc.charAt(t);
           lr=0;
           while(true) {
              int buff5=(lr+p2)%36;

              char buff3=0;
              if(buff5<10) buff3=(char)('0'+buff5); else buff3=(char)('A'+buff5-10);

              if(buff1==buff3) {
                 if(lr<10) output+=""+lr; else output+=(char)('A'+lr-10);
                 idx=(1+idx)%lk;
                 break;
              }
              lr++;
             
           }
       }
       return(output);
   }


/* Sums the digit values (0-9, A-Z) of the last 'howmuch' alphanumeric characters of 'input'
*/
	private int checksum(String input,int howmuch) {
		// Walks from the end, adds 10 to 35 for A to Z and 0 to 9 for digits, and skips any other
		// character. For "AB1" with howmuch 2 it adds 1 and 11 and stops at 12. The count test
		// follows each character, so howmuch 0 still reads one character.
		int idx=0;
        int code=0;
        for(int t=input.length()-1;t>=0;t--) {
            if(input.charAt(t)>='A' && input.charAt(t)<='Z') {
                code+=input.charAt(t)-'A'+10; idx++;
            }
            else if(input.charAt(t)>='0' && input.charAt(t)<='9') {
                code+=input.charAt(t)-'0'; idx++;
            }
            if(idx>=howmuch) break;
        }
        return(code);
   }


/* Check registration information
*/
    private void checkRegistration() {
        String PROGRAM_NAME="WallClock";
        String masterKey="";
        String key="";
        String name="";

        key=getParameter("regcode").trim();
        // The host is uppercased, so checksum counts its letters; lowercase would be skipped.
        name=getDocumentBase().getHost().toUpperCase();

        if(masterKey.length()>5 && masterKey.compareTo(key)==0) registered=true;
        else if(checksum(name,12) == 230) registered=true;
        else if(key.length()==20) {
           key=buildCode(key, PROGRAM_NAME);

           int nq[]=new int[12];             // reg code fields
           int n1=0;

           nq[0] = new Integer(key.substring(0,2)).intValue();
           nq[1] = new Integer(key.substring(2,5)).intValue();
           nq[2] = new Integer(key.substring(5,7)).intValue();
           nq[3] = new Integer(key.substring(7,10)).intValue();
           nq[4] = new Integer(key.substring(10,16)).intValue();
           nq[5] = new Integer(key.substring(16,20)).intValue();

           if(name.length()>0) {
                            // The first field sets how many trailing host characters feed the
                            // checksum compared below.
                            n1=checksum(name,nq[0]);
           } else { nq[5]=4444;
           }
           
           if(298== nq[3] && nq[5]==(nq[3]*n1+4444)%10000) registered=true;
        }
        System.out.println("proginfo: "+name);
    }

 	 
/* Called to redraw the applet. Paints directly without clearing the background. */
    public final synchronized void update(Graphics g) {
        // Calls paint without the default background clear, so each frame replaces the last
        // without blanking first.
        paint(g);	     
    }                                              

/* Draws the clock (or the registration notice) into the buffer and copies it to the screen */
    public final synchronized void paint(Graphics g) { 
       
       // Nothing is drawn until run has finished waiting for the image.
       if(!imageLoaded) return;
       
       if(remainingSeconds>0) {
          bufferGraphics.setColor(Color.black);
          bufferGraphics.fillRect(0,0,width,height);

          bufferGraphics.setColor(Color.white);
          String str[] = { "\"WallClock\"","by","www.appletvendor.example","Click to registere: "+remainingSeconds};

          // Four centred lines start near the vertical middle; with height 150 they sit at y 80,
          // 96, 109 and 129, and the last line is yellow.
          int x, y=(height+11)/2;
          for (int i=0; i < 4; i++) {
               if(i==0) bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
               else bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
               x = (width-bufferGraphics.getFontMetrics().stringWidth(str[i]))/2;
               bufferGraphics.drawString(str[i], x, y);
               if(i==0) y+=16; else if(i==2)  { bufferGraphics.setColor(Color.yellow); y+=20; } else y+=13;
          }

          g.drawImage(buffer,0, 0, this);

          return; 
       }
		 
       // Redrawing the image first erases the previous frame's hands, since the buffer is never
       // cleared.
       if(image!=null) bufferGraphics.drawImage(image,0,0,this);                        
		 
       now=new Date();
       hours=now.getHours();
       minutes=now.getMinutes();
       seconds=now.getSeconds();
		 
	    // Hours are folded to 0 to 11 so a full turn is twelve hours.
	    if(hours>=12) hours-=12;
		 
		 bufferGraphics.setColor(faceColor);
       
		 // The hour angle counts fractional hours: at 3:30:00 it is 3.5 twelfths of a turn, about
		 // 1.83 rad, so with centre (50,50) and hourLength 40 the tip truncates to (88,60). Screen
		 // y grows downward, hence the minus on cosine.
		 handX = (int) (centerX + hourLength * Math.sin((hours + (minutes / 60.0f) + (seconds / 3600.0f)) * 2 * 3.14159f / 12.0f));
		 handY = (int) (centerY - hourLength * Math.cos((hours + (minutes / 60.0f) + (seconds / 3600.0f)) * 2 * 3.14159f / 12.0f));
		 // Each hand is drawn twice: a faceColor line from the centre, then its own colour one
		 // pixel up and left, giving a shadowed edge.
		 bufferGraphics.drawLine(centerX, centerY, handX, handY);
		 bufferGraphics.setColor(hourColor);
		 bufferGraphics.drawLine(centerX - 1, centerY - 1, handX - 1, handY - 1);
		 
		 bufferGraphics.setColor(faceColor);
		 handX = (int) (centerX + minuteLength * Math.sin((minutes + (seconds / 60.0f)) * 2 * 3.14159f / 60.0f));
		 handY = (int) (centerY - minuteLength * Math.cos((minutes + (seconds / 60.0f)) * 2 * 3.14159f / 60.0f));
		 bufferGraphics.drawLine(centerX, centerY, handX, handY);
		 bufferGraphics.setColor(minuteColor);
		 bufferGraphics.drawLine(centerX - 1, centerY - 1, handX - 1, handY - 1);
		 
		 bufferGraphics.setColor(faceColor);
		 // The second hand moves in whole-second steps, unlike the other two, which include
		 // smaller units.
		 handX = (int) (centerX + secondLength * Math.sin(seconds * 2 * 3.14159f / 60.0f));
		 handY = (int) (centerY - secondLength * Math.cos(seconds * 2 * 3.14159f / 60.0f));
		 bufferGraphics.drawLine(centerX, centerY, handX, handY);
		 bufferGraphics.setColor(secondColor);
		 bufferGraphics.drawLine(centerX - 1, centerY - 1, handX - 1, handY - 1);
		 

       if(border!=0) { // Bevel border
           bufferGraphics.setColor(borderColor);                        
           // Each pass insets the raised rectangle by one pixel per side; border 2 gives
           // (0,0,w-1,h-1) then (1,1,w-3,h-3).
           for(int t=0;t<border;t++) bufferGraphics.draw3DRect(t,t,width-1-t*2,height-1-t*2,true);
       }
		 
       if(!registered && hovering) { // Evaluation string
           bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));                                
           String disp="WallClock (C) appletvendor.example 2006";
           // Right-aligns the notice 3 pixels plus the border width inside the bottom-right
           // corner.
           int stx=width-bufferGraphics.getFontMetrics().stringWidth(disp)-3-border;                
           int sty=height-3-border;
           bufferGraphics.setColor(Color.black);                                                                
           // Four black copies offset by one pixel surround the white text to give it an outline.
           bufferGraphics.drawString(disp,stx,sty-1);
           bufferGraphics.drawString(disp,stx,sty+1);     // Draw some edges.
           bufferGraphics.drawString(disp,stx-1,sty);
           bufferGraphics.drawString(disp,stx+1,sty);     
           bufferGraphics.setColor(Color.white);                                               
           bufferGraphics.drawString(disp,stx,sty); 
       }                                     
       g.drawImage(buffer,0, 0, this);                                                                        
   }  

/* Mouse actions handling */

public final boolean mouseExit(Event e,int x,int y) {                                            
    // Leaving the applet clears hovering so the next frame omits the evaluation text.
    if(!registered) showStatus("WallClock (C) appletvendor.example 2006");
    else showStatus("");                     
    hovering=false;
    repaint();                                                              
    return(true);                                                                  
}

public final boolean mouseMove(Event e,int x,int y) {                                            
    hovering=true;
    // A link starting with "NONE" (any case, after trimming) means no link, so the status line is
    // blanked.
    if(linkUrl.trim().toUpperCase().startsWith("NONE")) showStatus("");
    else showStatus(linkUrl);
    repaint();                                                              
    return(true);                                                                  
}

public final boolean mouseDown(Event e,int x,int y) {                                            
    // During the countdown a click opens the registration page in a new window and sets clicked,
    // which stops run from opening it again.
    if(remainingSeconds>0) {
         try {
            URL u=new URL(getDocumentBase(),"http://www.appletvendor.example/cgi-bin/unregistered.cgi?p=WallClock");
            getAppletContext().showDocument(u,"_blank");
         } catch(Exception ex) { ex.printStackTrace(); }
         clicked=true;
         return(true);
    }
    repaint();
    if(!linkUrl.trim().toUpperCase().startsWith("NONE")) {
        try {
           showStatus("Connecting "+linkUrl+"...");
           // The link is resolved against the page's address, so relative links work, and opens in
           // the target given after the pipe in the url parameter.
           URL link=new URL(getDocumentBase(),linkUrl);
           getAppletContext().showDocument(link,linkTarget);
        } catch(Exception ex) { ex.printStackTrace(); }
    }    
    return(true);                                                                  
}                                                              

}
