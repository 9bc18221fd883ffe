/*
 * Extends the commons-email HTML message with three helpers: public access to its MIME container,
 * an img tag for a picture embedded inline, and an SSL flag copied into the mail session.
 * getPicHtml must run before the message is sent, because embed adds the picture to this message.
 */
package quararix.scheduletask.component;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class QuararixMultiPartEmail extends HtmlEmail{
    public MimeMultipart getQuararixContainer() {
    	return getContainer();
    }
    
    public String getPicHtml(File file)
    {
    	try{
	    	if(file == null)
	    	{
	    		return "";
	    	}
	    	// embed adds the file to this message and returns the content id that the img tag
	    	// points to.
	    	String cid = embed(file);
	    	String width = "100%";
	    	String height = "100%";
	    	try {
	    		BufferedImage image = ImageIO.read(file);
	    		// A file that is no readable image keeps the full size.
	    		if (image != null) {
	    			height = Integer.toString(image.getHeight()); 
	    			width = Integer.toString(image.getWidth()); 
	    		}
	    	} catch (IOException e) {
	    	}
	    	// For a 640x480 picture with cid abc, the result is <img width='640' height='480'
	    	// src="cid:abc">.
	    	String html = "<img width='" + width + "' height='" + height + "' src=\"cid:" + cid + "\">";
	    	return html;	    	
    	}catch (EmailException e){
    		e.printStackTrace();
    	}
    	return "";
    }
    
    @Override
    public Session getMailSession() throws EmailException {
    	Session session = super.getMailSession();
        if(isSSL()){
        	// The flag is copied into the session properties so that SMTP opens the connection
        	// over SSL.
        	session.getProperties().setProperty("mail.smtp.ssl.enable", "true");
        }
		return session;
    }

}
