/*
 * A multipart email whose mail session also has mail.smtp.ssl.enable set to true on the
 * parent-built session's properties whenever SSL is switched on.
 */
package quararix.scheduletask.component;

import javax.mail.Session;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

public class BaseMultiPartEmail extends MultiPartEmail {
    @Override
    public Session getMailSession() throws EmailException
    {
        Session session=super.getMailSession();
        if(isSSL())
        {
            session.getProperties().setProperty("mail.smtp.ssl.enable", "true");
        }
        return session;

    }
}
