/*
 * Fetches or posts data over a URLConnection and returns the response body as a single string.
 * getData opens the connection with caching off and passes it straight to sendData, which reads
 * the reply as UTF-8. postData first wraps the content in a one-part multipart/related MIME body
 * with pack, sends that body through writeTo, and only then reads the reply through sendData. The
 * request body has to be fully written before the response is read.
 */
package com.dorviza.webcenter.wfe.ui;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.jdom.JDOMException;

public final class WCWF_THTTPUtls {

  public static String getData( URL url ) throws Exception {
    System.out.println( "URL: " + url );
    URLConnection conn = url.openConnection();
    conn.setUseCaches( false );

    // For a plain GET nothing is written, so sendData only reads the response.
    String retval = sendData( conn );

    System.out.println( "Return: " + retval );
    
    return retval;
  }

  private static String sendData( URLConnection conn ) throws IOException, JDOMException {
    // readLine strips line terminators and the loop adds none back, so a reply of "a\nb" comes
    // back as "ab".
    BufferedReader rd = new BufferedReader( new InputStreamReader( conn.getInputStream(), "UTF-8" ) );

    StringBuffer sb = new StringBuffer();
    String line;

    while( (line = rd.readLine()) != null ) {
      sb.append( line );
    }
    rd.close();

    return sb.toString();
  }

  public static String postData( URL url, String content ) throws Exception {
    MimeMultipart multi = pack( content, "datafile");

    URLConnection conn = url.openConnection();
    conn.setDoInput( true );
    conn.setDoOutput( true );
    conn.setUseCaches( false );
    // The multipart's content type carries the boundary parameter, which the server needs to split
    // the body into its parts.
    conn.setRequestProperty( "Content-Type", multi.getContentType() );

    // The body is written before sendData calls getInputStream, so the request is complete when
    // the reply is read.
    writeTo( conn.getOutputStream(), multi );

    return sendData( conn );
  }

  private static void writeTo( OutputStream out, MimeMultipart multi ) throws Exception {
    multi.writeTo( out );
    // Closing the stream ends the request body.
    out.flush();
    out.close();
  }

  private static void writeToFile( File f, MimeMultipart multi ) throws Exception {
    writeTo( new FileOutputStream( f ), multi );
  }

  private static MimeMultipart pack( final String xml, final String cid) throws Exception {
    MimeBodyPart part = new MimeBodyPart();
    MimeMultipart multiPart = new MimeMultipart( "related" );

    multiPart.addBodyPart( part );

    // The cid is used as the Content-ID, as the data source name, and as the form field name and
    // file name, so "datafile" yields filename "datafile.xml".
    part.setContentID( cid );
    part.setDataHandler( new DataHandler(
      new DataSource() {
        public OutputStream getOutputStream() throws IOException {
          // The data source is only ever read, so writing to it is refused.
          throw new IOException( "euh?" );
        }
        public String getName() {
          return cid;
        }
        public InputStream getInputStream() throws IOException {
          // A new stream is built on each call, so the part can be read more than once.
          return new ByteArrayInputStream( xml.getBytes("utf-8") );
        }
        public String getContentType() {
          return "text/xml";
        }
      }));
  
    part.addHeader( "Content-Type", "text/xml" );
    part.setDisposition( "form-data;name=\"" + cid + "\";filename=\"" + cid + ".xml\"" );

    return multiPart;
  }
}
