/*
 * Static helpers for talking to a workflow HTTP server: building a request URL from a base URL,
 * servlet path and parameter table, fetching and parsing an XML reply, and posting XML text as a
 * multipart form upload. getURLDocument builds its address with getURL; getData and postData both
 * end in sendData, which reads the whole response as one string. postData wraps the XML with Pack
 * and writes it through WriteTo before any response is read. EncodeRFC2396 stands apart and
 * percent-encodes a string. The class keeps no mutable state.
 */
package com.dorviza.webcenter.wfe.shared;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

@SuppressWarnings("deprecation")
public final class WFEngineHTTPUtl {
	public final static String
		sUsername="username",
		sPassword="password",
		sProjectName="projectname",
		sProjectNameSuffix="projectnamesuffix",
		sAction="action",
		sProjectDescription="projectdescription",
		sProjectTemplateName="projecttemplatename",
		sManagerName="managername",
		sIsManagerGroup="ismanagergroup",
		sCustomerCompanyName="customercompanyname",
		sCustomerLocationName="customerlocationname",
		sNewProjectStatus="newprojectstatus",
		sAttribute="attribute"
		;
	
	/**
	 * Parses the reply at the URL built by getURL. A document whose root element is named error
	 * becomes a WCWF_EException built from that document. Any other failure is rethrown as
	 * WCWF_EException with code 99 and the original message.
	 */
	public static Document getURLDocument(
			URL url,String servlet,Hashtable params) throws WCWF_EException{
		URL u=getURL(url,servlet, params);
		
		SAXBuilder builder=new SAXBuilder();
		// External entities are switched off, and the resolver below answers entity lookups with
		// empty input, so entity references in the reply pull in no outside content.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setEntityResolver(new EntityResolver(){
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			Document doc=builder.build(u);
			if(doc.getRootElement().getName().equals("error")){
				throw new WCWF_EException(doc);
			}else{
				return doc;
			}
		} catch (WCWF_EException e) {
			throw e;
		} catch (Exception e) {
			WCWF_EException ex=new WCWF_EException(99, e.getMessage());
			throw ex;
		}
	}
	

	/**
	 * Returns null instead of throwing when encoding or URL construction fails. For example, base
	 * B, servlet "/wf" and params {action=create} give B/wf?&action=create.
	 */
	public static URL getURL( URL url,String servlet,Hashtable params){
		
		URL u=null;
		try{
			if(servlet.startsWith("/")) servlet=servlet.substring(1);
			
			String postfix=servlet;
			
			if(params!=null && !params.isEmpty())
				postfix=postfix+"?";
			
			if(params!=null && !params.isEmpty()){
				Enumeration keys=params.keys();
				// Keys come out in Hashtable enumeration order, not insertion order. Each value is
				// URL-encoded as UTF-8, but the key is appended as is.
				while(keys.hasMoreElements()){
					String key=(String)keys.nextElement();
					Object value=params.get(key);
					// A Vector value repeats the key once per element, so attribute mapped to [x,
					// y] gives &attribute=x&attribute=y. Any other value is cast to String.
					if(value instanceof Vector){
							Iterator<String> it=((Vector<String>)value).iterator();
							while(it.hasNext()){
									String param=it.next();
									postfix=postfix+"&"+key+"="+URLEncoder.encode(param,"UTF-8");
							}
					}else{
						postfix=postfix+"&"+key+"="+URLEncoder.encode((String)value,"UTF-8");
					}
				}
			}
		
			u=new URL(url+"/"+postfix);
			// the query string may carry credentials, so it is not logged
			System.out.println("URL: "+url+"/"+servlet);
			return u;
		}catch(Exception e){
			return null;
		}
		
	}
	
	/**
	 * Percent-encodes each character outside the listed set as its UTF-8 bytes in lowercase hex.
	 * Null gives null, and the same string object comes back when nothing needed encoding.
	 */
	public static String EncodeRFC2396(String st){
		if(st==null) return null;
		
		StringBuilder retval=new StringBuilder(st.length()+20);
		
		boolean cnv=false;
		char[] charArr=new char[1];
		for(int i=0;i<st.length();i++){
			char ch=st.charAt(i);
			if((ch>='0' && ch<='9') ||
				(ch>='a' && ch<='z') ||
				(ch>='A' && ch<='Z') ||			
				ch=='!' || ch=='-' || ch=='_' || ch=='.' || ch=='~' ||
				ch=='*' || ch=='\'' || ch=='(' || ch==')' ||
				ch==',' || ch==';' || ch==':' || ch=='$' || ch=='&' ||
				ch=='+' || ch=='=' || ch=='?' || ch=='/' || ch=='['  || ch==']' ||
				ch=='@'
			   )
				retval.append(ch);
			else{
				cnv=true;
				//unrecognized character
				//urlencoded value
				try{
					charArr[0]=ch;
					byte[] bytes=new String(charArr).getBytes("UTF8");
					for(int j=0;j<bytes.length;j++){
						retval.append('%');
						// Pads single-digit bytes, so a tab (0x09) becomes %09 rather than %9. A
						// space gives %20 and é gives %c3%a9.
						if((bytes[j]&0xFF)<0x10) retval.append('0');
						retval.append(Integer.toHexString(bytes[j]&0xFF));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return cnv?retval.toString():st;
	}
	
	public static String getData(URL url) throws Exception{
		URLConnection conn=url.openConnection();
		return sendData(conn);
	}
	
	/**
	 * Reads with the platform default charset and joins lines with no separator, so line breaks in
	 * the reply are dropped.
	 */
	private static String sendData(URLConnection conn) throws IOException {
		BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
		
		StringBuffer sb=new StringBuffer();
		
		String line; 
		while ((line=rd.readLine())!=null) { 
			sb.append(line);
		}
		rd.close();
		return sb.toString();

	}
	
	/**
	 * The Content-Type, which carries the multipart boundary, is set before getOutputStream is
	 * called. The response is read only after the body is written and the stream closed.
	 */
	public static String postData(URL url,String content) throws Exception{
		MimeMultipart multi=Pack(content, "datafile");
		
		URLConnection conn=url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type",multi.getContentType());

		WriteTo(conn.getOutputStream(), multi);
		
		return sendData(conn);
	}
	private static void WriteTo(OutputStream out,MimeMultipart multi) throws Exception {
		multi.writeTo(out);
		out.flush();
		out.close();
	}
	private static void WriteToFile(File f,MimeMultipart multi) throws Exception{
		WriteTo(new FileOutputStream(f),multi);
	}
	
	/**
	 * Builds a one-part multipart/related body. The content ID and form field name are cid, and
	 * the filename is cid plus .xml, so datafile gives datafile.xml. The source re-encodes the
	 * text as UTF-8 on each read and refuses writes.
	 */
	private static MimeMultipart Pack(final String xml,final String cid) throws Exception{
		final String xmlBlob=xml;
		final String cidString=cid;
		MimeBodyPart part=new MimeBodyPart();
		MimeMultipart multiPart=new MimeMultipart("related");
		multiPart.addBodyPart(part);
		part.setContentID(cid);
		part.setDataHandler(new DataHandler(new DataSource(){
			public OutputStream getOutputStream() throws IOException {
				throw new IOException("euh?");
			}
			public String getName() {
				return cidString;
			}
			public InputStream getInputStream() throws IOException {
				return new ByteArrayInputStream(xmlBlob.getBytes("UTF-8"));
			}
			public String getContentType() {
				return "text/xml";
			}
			
		}));
		part.addHeader("Content-Type", "text/xml");
		part.setDisposition("form-data;name=\""+cid+"\";filename=\""+cid+".xml\"");
		return multiPart;
		
	}
	/**
	 * Same layout as Pack, but the bytes stream from the file. The source guesses its type from
	 * the file name, while the part header still says text/xml.
	 */
	private static MimeMultipart PackFile(File f,final String filename) throws Exception{
		final String cidString=filename;
		final File finalfile=f;
		MimeBodyPart part=new MimeBodyPart();
		MimeMultipart multiPart=new MimeMultipart("related");
		
		multiPart.addBodyPart(part);
		part.setContentID(cidString);
		part.setDataHandler(new DataHandler(new DataSource(){
			public OutputStream getOutputStream() throws IOException {
				throw new IOException("euh?");
			}
			public String getName() {
				return cidString;
			}
			public InputStream getInputStream() throws IOException {
				return new FileInputStream(finalfile);
			}
			public String getContentType() {
				String contenttype=new MimetypesFileTypeMap().getContentType(finalfile);
				return contenttype;
			}
			
		}));
		part.addHeader("Content-Type", "text/xml");
		part.setDisposition("form-data;name=\""+cidString+"\";filename=\""+cidString+".xml\"");
		return multiPart;
		
	}
}
