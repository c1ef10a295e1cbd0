/*
 * Builds the HTML for a search criteria page by putting together one XML document and running it
 * through an XSL stylesheet. The constructor keeps the servlet objects and derives the default
 * stylesheet, menu and units names from the base page name plus "search". The setters change those
 * names and must be called before generatePage. generatePage turns off caching and clears temp
 * files. It then lets handleActionParameters redirect and stop the page, and otherwise writes the
 * sections in a fixed order before transforming them to the JSP writer. Criteria come from the
 * session attribute base name plus "SearchCriteria" through getCriteria, and default column sets
 * are used when that returns null.
 */
package com.dorviza.webcenter.search;

import com.dorviza.webcenter.cache.ConversionCache;
import com.dorviza.webcenter.jsp.ConfigurationMgr;
import com.dorviza.webcenter.jsp.DBTMUtils;
import com.dorviza.webcenter.jsp.JSPDocXMLWriter;
import com.dorviza.webcenter.jsp.LoginMgr;
import com.dorviza.webcenter.jsp.TempFileMgr;
import com.dorviza.webcenter.jsp.XmlDataTransformer;
import com.dorviza.webcenter.log.LogMgr;
import com.dorviza.webcenter.src.root.Project;
import com.dorviza.webcenter.src.root.ProjectTM;
import com.dorviza.webcenter.src.root.SavedSearch;
import com.dorviza.webcenter.src.util.XMLUtils;
import com.eskographics.wc.ejb.WebCenterRemoteException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/*
** This class creates the search page
*/
public class SearchPage implements SearchConstants {

	public static String DOCSEARCHURLVARIABLE = "docTypeSearchUrl";

	/*
	** protected class data
	*/
	protected HttpSession _session;
	protected ServletContext _application;
	protected HttpServletRequest _request;
	protected HttpServletResponse _response;
	protected JspWriter _out;
	protected String _basePagename;
	protected String _pageDescription;
	protected String _dbNameLabelTag;
	/**
	 * False by default. When true, generatePage writes user and target units, and getCriteria runs
	 * the unit-conversion transform.
	 */
	protected boolean _usesUnits = false;
	protected String _xslFileName;
	protected String _xmlMenuName;
	/**
	 * Defaults to the base name plus "search". Only the two-argument setUsesUnits replaces it.
	 */
	protected String _unitsXmlFileName;
	protected String _userXmlData;
	/**
	 * Read once from the request parameter projectID when the page is constructed. Null or empty
	 * means no project section is written.
	 */
	protected String _projectID;

	/************************************************************************
	** Method:		public SearchPage - constructor
	************************************************************************/
	public SearchPage( HttpSession session, ServletContext application,
					   HttpServletRequest request, HttpServletResponse response,
					   JspWriter out, String basePagename,
					   String pageDescription )
	{
		// For example, a base name of "proj" gives "projsearch", which becomes the default XSL,
		// menu and units name alike.
		String searchPageName = basePagename +
								"search";

		_session = session;
		_application = application;
		_request = request;
		_response = response;
		_out = out;
		_basePagename = basePagename;
		_pageDescription = pageDescription;
		_xslFileName = searchPageName;
		_xmlMenuName = searchPageName;
		_unitsXmlFileName = searchPageName;
		_userXmlData = null;
		_projectID = request.getParameter( "projectID" );

	} /* constructor */

	/************************************************************************
	** Method:		setUsesUnits
	************************************************************************/
	public void setUsesUnits( boolean usesUnits )
	{
		_usesUnits = usesUnits;

	} /* setUsesUnits */

	/************************************************************************
	** Method:		setUsesUnits
	************************************************************************/
	public void setUsesUnits( boolean usesUnits, String unitsXmlBaseName )
	{
		_usesUnits = usesUnits;
		// Appends "search" the same way the constructor does, so a base of "doc" gives
		// "docsearch".
		_unitsXmlFileName = unitsXmlBaseName + "search";

	} /* setUsesUnits */

	/************************************************************************
	** Method:		setDbNameLabelTag
	************************************************************************/
	public void setDbNameLabelTag( String dbNameLabelTag )
	{
		_dbNameLabelTag = dbNameLabelTag;

	} /* setDbNameLabelTag */

	/************************************************************************
	** Method:		setXslFileName
	************************************************************************/
	public void setXslFileName( String xslFileName )
	{
		_xslFileName = xslFileName;

	} /* setXslFileName */

	/************************************************************************
	** Method:		setXmlMenuName
	************************************************************************/
	public void setXmlMenuName( String xmlMenuName )
	{
		_xmlMenuName = xmlMenuName;

	} /* setXmlMenuName */

	/************************************************************************
	** Method:		setUserXmlData
	************************************************************************/
	public void	setUserXmlData( String userXmlData )
	{
		_userXmlData = userXmlData;

	} /* setUserXmlData */

	/************************************************************************
	** Method:		saveCurrentUrl
	************************************************************************/
	public void saveCurrentUrl( String sessionVariableName )
	{
		// Stores the page's own JSP name, for example "projsearch.jsp", under the caller's chosen
		// session key.
		_session.setAttribute( sessionVariableName,
							   _basePagename + "search" + ".jsp" );

	} /* saveCurrentUrl */

	/************************************************************************
	** Method:		generatePage
	************************************************************************/
	public void generatePage()
		throws TransformerException, IOException, WebCenterRemoteException,
			   ParserConfigurationException, SAXException
	{
		// Make sure that we are NOT cached!
		_response.setHeader( "Cache-Control", "no-cache" );
		_response.setHeader( "Pragma", "no-cache" );
		_response.setDateHeader( "Expires", 0 );

		/* build the page name */
		String pageName = _basePagename + "search";

		/* delete any temp files created for this page */
		TempFileMgr.getTempFileMgr( _session ).deleteAllTempFiles();

		/* handle the action parameters, stop if a redirect was sent */
		if ( handleActionParameters() == false )
		{
			// A redirect has already been sent, so nothing more is written to the response.
			return;
		}

		/* get the project data */
		Project project = null;
		// The project is looked up only for a non-empty projectID. If the lookup returns null, the
		// projectid and projectname elements are left out.
		if ( _projectID != null && _projectID.length() > 0 )
		{
			ProjectTM projectTM = (ProjectTM)DBTMUtils.findBean( _response,
														 _session,
														 ProjectTM.class );
			// The page ends here without writing any XML when the ProjectTM bean can't be
			// obtained.
			if ( projectTM == null )
			{
				return;
			}

			project = projectTM.findById( LoginMgr.getLoginMgr( _session ).getLoginID(),
										  _projectID );
		}

		// The order of the writes below sets the element order the stylesheet sees. The header
		// comes first and the footer last, just before transformPage.
		JSPDocXMLWriter xmlWriter = new JSPDocXMLWriter( _application, _session );

		xmlWriter.writeXmlHeader( _pageDescription );

		xmlWriter.writeSectionID( _request.getParameter( "sectionID" ) );

		xmlWriter.writeXmlLanguageStrings( _session );

		if ( _dbNameLabelTag != null )
		{
			// The label value is inserted as is, without the XML encoding that the project name
			// gets.
			String dbNameLabelTag = "<" + "db_name_label_tag>" + _dbNameLabelTag +
									"</" + "db_name_label_tag>";
			xmlWriter.writeXmlString( dbNameLabelTag );
		}

		xmlWriter.writeXmlString( "<search_first_year>" + ConfigurationMgr.getInstance().getFirstSearchYear() + "</search_first_year>" );

		xmlWriter.writeXmlString( "<pagename>" + pageName + "</pagename>" );

		if ( project != null )
		{
			xmlWriter.writeXmlString( "<projectid>" + _projectID + "</projectid>" );
			// The project name is XML-encoded and wrapped in literal double quotes inside the
			// element.
			xmlWriter.writeXmlString( "<projectname>\"" +
                                                                  XMLUtils.encodeXml(project.getName()) + "\"</projectname>" );
		}

		xmlWriter.writeXmlHelp( pageName );

		xmlWriter.writeXmlUser( _response, _session );

		xmlWriter.writeXmlDocTypeList( _session, _response );

		// Both unit sections are written only after setUsesUnits(true).
		if ( _usesUnits )
		{
			// write user units
			xmlWriter.writeXmlUserUnits( LoginMgr.getLoginMgr( _session ).getUserUnits( _session ) );

			// write out the units
			xmlWriter.writeXmlTargetUnits( _session, _unitsXmlFileName );
		}

		// The search-results modification XML is merged into the standard menu for this page.
		String modMenu = SearchUtils.getSearchResultsModXML( _session );

		xmlWriter.writeXmlStandardMenu( _xmlMenuName, modMenu, _session );

		// Null means either no criteria in the session or no unit-conversion cache. In both cases
		// default columns are written instead.
		String criteria = getCriteria();
		if ( criteria != null )
		{
			xmlWriter.writeXmlString( criteria );
		}
		else
		{
			StringBuffer xmlBuffer = new StringBuffer();

			xmlBuffer.append("<search_criteria><main_search_criteria>");

			// The match ignores case, so "project search" takes this branch. Project searches get
			// only main criteria, with no extended section.
			if ( _pageDescription.compareToIgnoreCase( "Project Search" ) == 0 )
			{
				xmlBuffer.append(SearchUtils.getDefaultColumnsForProjectSearch());
				xmlBuffer.append(SearchUtils.getUseAdvancedSearchCharsCriteria(_session));
				xmlBuffer.append("</main_search_criteria>");
			}
			else if ( _pageDescription.compareToIgnoreCase( "Task Search" ) == 0 )
			{
				xmlBuffer.append(SearchUtils.getDefaultColumnsForTaskSearch());
				xmlBuffer.append(SearchUtils.getUseAdvancedSearchCharsCriteria(_session));
				xmlBuffer.append("</main_search_criteria>");
				xmlBuffer.append("<extended_search_criteria>");
				xmlBuffer.append(SearchUtils.getDefaultColumnsForExtendedTaskSearch());
				xmlBuffer.append("</extended_search_criteria>");
			}
			else
			{
				// Any other description, such as a document search, gets document defaults plus an
				// extended section.
				xmlBuffer.append(SearchUtils.getDefaultColumnsForDocumentSearch());
				xmlBuffer.append(SearchUtils.getUseAdvancedSearchCharsCriteria(_session));
				xmlBuffer.append("</main_search_criteria>");
				xmlBuffer.append("<extended_search_criteria>");
				xmlBuffer.append(SearchUtils.getDefaultColumnsForExtendedDocumentSearch());
				xmlBuffer.append("</extended_search_criteria>");
			}

			xmlBuffer.append("</search_criteria>");

			xmlWriter.writeXmlString(xmlBuffer.toString());
		}

		xmlWriter.writeXmlApprovalLevelsForSearch( _session, _response );

		// write specific info needed for pages which reuse this code
		if ( _userXmlData != null && _userXmlData.length() > 0 )
		{
			// Written only when non-empty, so an empty string adds nothing.
			xmlWriter.writeXmlData( _userXmlData );
		}

		// write the keywords list
		xmlWriter.writeXmlKeywordSearchInfo( _session, _response );

		xmlWriter.writeXmlAllProjectStatusesList( _session, _response );

		// The footer must come before the transform so the document is complete.
		xmlWriter.writeXmlFooter();

		/* write the html page */
		xmlWriter.transformPage( _xslFileName, _out );

	} /* generatePage */

	/************************************************************************
	** Method:		getCriteria
	************************************************************************/
	protected String getCriteria()
		throws IOException, TransformerException, ParserConfigurationException, SAXException
	{
		/* get the search criteria from the session variable */
		String searchCriteria = (String)_session.getAttribute(
					_basePagename + "SearchCriteria"
				);
		// Nothing was stored for this base page name, so the caller writes default criteria.
		if ( searchCriteria == null )
		{
			return null;
		}

		/* remove nodes which indicate temporary attributes from old searches */
		searchCriteria = SearchUtils.deleteNodes( searchCriteria,
											      "attr_search_criterion",
											      "temp_attr",
											      "1" );

		/* reset the temporary attribute node values */
		searchCriteria = SearchUtils.resetTempAttrNodeValues( searchCriteria,
											                  "2" );

		// Only the "proj" base skips the old-style conversion. Every other base converts its
		// criteria to the XML form.
		if ( !_basePagename.equals("proj") )
		{
			/* convert the old style search into an xml search */
			searchCriteria = SearchUtils.convertOldStyleSearch( searchCriteria );
		}

		/* save the criteria for later pages */
		_session.setAttribute(
			_basePagename + "SearchCriteria",
			searchCriteria 
		);

		/* if not using units, we are done */
		if ( _usesUnits == false )
		{
			// The cleaned criteria were stored in the session before any unit handling. The
			// session therefore keeps the unconverted form while the caller receives the converted
			// one.
			return searchCriteria;
		}

		// get the XML conversions
		String conversionsXmlStr = ConversionCache.getInstance().getXmlCache(_response, _session);
		if ( conversionsXmlStr == null )
		{
			// Without conversions the stored criteria are not returned, and generatePage falls
			// back to the default columns.
			return null;
		}

		String page = _basePagename + "search";

		// write the criteria with unit conversions
		XmlDataTransformer xmlCriteriaWriter =
					 		new XmlDataTransformer( _application, _session );

		// Criteria, target units and conversions share one webcenter_data root so the stylesheet
		// can read them together.
		xmlCriteriaWriter.writeXmlString( "<webcenter_data>\r\n" );
		xmlCriteriaWriter.writeXmlString( searchCriteria );

		xmlCriteriaWriter.writeXmlTargetUnits( _session, _unitsXmlFileName );

		xmlCriteriaWriter.writeXmlString( conversionsXmlStr );
		xmlCriteriaWriter.writeXmlString( "</webcenter_data>\r\n" );

		// The stylesheet output, not the raw session value, becomes the criteria XML written into
		// the page.
		return xmlCriteriaWriter.transformXSL( "xsl/xsltransforms/searchcriteria.xsl" );

	} /* getCriteria */

	/***********************************************************************
	** Method:		handleActionParameters
	** Description: handle action parameters - reset and executeSavedSearch
	***********************************************************************/
	protected boolean handleActionParameters()
		throws IOException
	{
		String action = _request.getParameter( "action" );

		if ( action == null )
		{
			// True tells generatePage to go on and render the page.
			return true;
		}
		else if ( action.equalsIgnoreCase( "Reset" ) )
		{
			// let the search actions page clear the criteria
			_response.sendRedirect( "do" + _basePagename + "searchactions.jsp?actionVal=Reset" );
			// False tells generatePage a redirect was sent and it must stop.
			return false;
		}

		/* get the saved search */
		SavedSearch savedSearch = (SavedSearch)_session.getAttribute( "savedSearch" );
		if ( savedSearch == null )
		{
			// Any other action with no saved search in the session, for example action=foo,
			// renders the page normally.
			return true;
		}

		/* set the search criteria session variable */
		_session.setAttribute(
			_basePagename + "SearchCriteria",
			savedSearch.getXmlCriteria()
		);
		/* remove the saved search name session variable */
		_session.removeAttribute(
			_basePagename + "SearchCriteria" + "_ssname"
		);

        // By here the session criteria have been replaced by the saved search XML and the
        // saved-name attribute has been removed, whichever branch runs.
        if (action.equalsIgnoreCase( "executeSavedSearch" ))
        {
        	String savedSearchName = _request.getParameter( "ssname" );
        	String sscope = _request.getParameter( "sscope" );
        	// The name is URL-encoded as UTF-8, so "My search" becomes "&ssname=My+search". sscope
        	// is appended without encoding, and a missing parameter adds nothing.
        	String actionUrl = savedSearchName != null ? "&ssname=" + URLEncoder.encode(savedSearchName,"UTF-8") : "";
        	actionUrl += sscope != null ? "&sscope=" + sscope: "";

      		// Logs the full redirect target at INFO before sending it.
      		LogMgr.getLogger(SearchPage.class).log(Level.INFO, "do" + _basePagename + "searchactions.jsp?actionVal=executeSavedSearch" + actionUrl);
        	/*
        	 * Set the category ID session variables for the attribute criteria of the saved search.
        	 */
        	setSavedSearchAttributeCategorySessionVariables(savedSearch);
        	// The actions page is left to run the saved search.
        	_response.sendRedirect( "do" + _basePagename + "searchactions.jsp?actionVal=executeSavedSearch" + actionUrl );
        }
        else
        {
        	/*
        	 * There was a saved search passed in to be loaded on the search criteria page.
        	 */
        	setSavedSearchAttributeCategorySessionVariables(savedSearch);
	    	// Reloads the plain search page. That request has no action parameter, so it renders
	    	// and picks up the stored criteria through getCriteria.
	    	_response.sendRedirect( _basePagename + "search.jsp" );
	    }


		// Both branches above sent a redirect, so rendering must stop.
		return false;

	} /* handleActionParameters */

	/**
	 * Reads category_id from the standard and the extended attribute criteria of the saved search.
	 * Each value goes into two session attributes: a fixed key holds the per-page key name, and
	 * that per-page key, such as "projAttCategoryIdSearch", holds the ID. Any exception ends the
	 * method quietly, so if the extended lookup throws, the standard values already set stay in
	 * place.
	 */
	private void setSavedSearchAttributeCategorySessionVariables(SavedSearch savedSearch) {
		// Get the category ID for the Standard attribute criteria and save the information in session variables
    	try {
			// Get the category ID from the attribute criteria.

			String savedSearchCategoryId = SearchUtils.getTagValue(savedSearch.getXmlCriteria(), "category_id", "attr_search_criteria");

			_session.setAttribute( "categoryIdSessionVariable", _basePagename + "AttCategoryIdSearch" );

			_session.setAttribute( _basePagename + "AttCategoryIdSearch", savedSearchCategoryId );

			// Get the category ID for the Extended attribute criteria and save the information in session variables
        	savedSearchCategoryId = SearchUtils.getTagValue( savedSearch.getXmlCriteria(), "category_id", "extended_attr_search_criteria");

        	_session.setAttribute( "categoryIdExtendedSessionVariable", _basePagename + "ExtendedAttCategoryIdSearch" );

        	_session.setAttribute( _basePagename + "ExtendedAttCategoryIdSearch", savedSearchCategoryId );

		} catch (Exception e1) {
			// If we get an exception, don't set the category ID.
		}

	}

} /* class SearchPage */
