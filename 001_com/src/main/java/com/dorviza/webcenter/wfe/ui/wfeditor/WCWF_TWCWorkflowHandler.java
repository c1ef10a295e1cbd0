/*
 * Extends the generic workflow editor handler for task-based workflows: it builds nodes from
 * dropped task proxies or from definition XML, shows run-time state by turning an audit document
 * into tokens, operations and outputs on the canvas, and provides the canvas and feedback popup
 * menus. addTokens discards the previous feedback and rebuilds it from the audit's wf/tokens/place
 * elements. The debugNodes and fakeParents tables it fills link error-handler tokens to their
 * parents, and the retry menu reads them. The inner node factory is installed in the constructor
 * and owns the feedback popup menu that the output channels of new nodes share. A per-type node
 * index, kept in step by the add and remove notifications, drives tag pairing between token marker
 * and marked token selector nodes.
 */
package com.dorviza.webcenter.wfe.ui.wfeditor;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.shared.WFEngineTokenData;
import com.dorviza.webcenter.wfe.ui.WCWF_EException;
import com.dorviza.webcenter.wfe.ui.WCWF_IErrorReporter;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TTicketMonitor;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TTicketTableModel;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeStatusListWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeStatusWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeViewWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeWrapper;
import com.dorviza.wf.editor2.WFE_IWFNodeFactory;
import com.dorviza.wf.editor2.WFE_TDefaultWidgetFactory;
import com.dorviza.wf.editor2.WFE_TPopupMenu;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TEndOK;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TInternalChannel;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TStatus;
import com.dorviza.wf.editor2.model.WFE_TTodo;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;
import com.dorviza.wf.ui.WCWF_TApplication;
import com.dorviza.wf.ui.plugin.model.WCWF_TDefaultAutoNode;
import com.dorviza.wf.ui.plugin.model.WCWF_TErrorHandler;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCAutoNode;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCRoute;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class WCWF_TWCWorkflowHandler extends WFE_TWorkflowHandler
{
	/**
	 * Created only in setup mode; otherwise it stays null and createView installs no canvas popup.
	 */
	CanvasPopupMenu	iCanvasPopupMenu;
	private EditWFNodeParametersAction	iEditWFNodeParametersAction = new EditWFNodeParametersAction();

	/**
	 * Registered as a handler-level context action only in setup mode; setContextActionsFor also
	 * attaches it to individual nodes.
	 */
	private WFE_IContextAction			iChangeOutputsAction        = new ChangeOutputsAction();

	public static final String			ACTION_VALIDATE_WF          = "SWFTHandler/ValidateWF";

	private static final String			ACTION_CHANGE_OUTPUTS		= "SWFTHandler/ChangeOutputs";
	
	/**
	 * Maps a node type to the live nodes of that type. notifyWFNodeAdded adds to it and
	 * notifyWFNodeRemoved removes from it. getWFNodes creates lists lazily, so looking up an
	 * unknown type also inserts an empty list.
	 */
	private Hashtable<String, ArrayList<WFE_TWFNode>> iType2WFNodes = new Hashtable<>();

	/**
	 * Assigned by the WCWF_TNodeFactory constructor while iNodeFactory is initialised further
	 * down. It is therefore already set before the handler constructor body runs and before any
	 * node is created.
	 */
	private JPopupMenu					iFeedbackPopupMenu;

	WCWF_TWCWorkflowHandler.WFNodePropertyChangeHandler	iWFNodePropertyChangeHandler = new WCWF_TWCWorkflowHandler.WFNodePropertyChangeHandler();

	/**
	 * Both tables are keyed by output document id and shared by every TGFS_TSWFTOutput with that
	 * id. Each output constructor resets its entry to not viewable and supported, and
	 * checkIfFileCanBeViewed overwrites the entries with the server's answer.
	 */
	Hashtable<String, Boolean> iViewableDocStatusses=new Hashtable<>();
	Hashtable<String, Boolean> iSupportedDocStatusses=new Hashtable<>();
	
	WCWF_IViewContext iContext;
	WCWF_TTicketTableModel iTicketModel;
	WCWF_TNodeFactory	iNodeFactory=new WCWF_TNodeFactory();
	
	/**
	 * Maps a parent token id to the ids of tokens found in error-handling places, filled by the
	 * first pass of addTokens. clearFeedback does not reset it, so entries persist across audit
	 * reloads. getFutureTokens reads it to decide whether a failed token can be retried.
	 */
	Hashtable<String, Vector<String>> debugNodes=new Hashtable<>();
	/**
	 * Maps an error-handler token id to its parentid, so the second pass of addTokens can extend a
	 * token's parent list through the error handler.
	 */
	Hashtable<String,String> fakeParents=new Hashtable<>();
	WCWF_IErrorReporter iErrorReporter;
	Vector<String> currentTasks=new Vector<>();
	/**
	 * addTokens updates wfIsFinished and wfIsPaused only when the audit carries the matching
	 * attribute; otherwise they keep their previous values.
	 */
	boolean wfIsFinished=false;
	boolean wfIsPaused=false;
	boolean wfIsStopping=false;

	/**
	 * Operations still running in the current audit, keyed by opid. iOperationToFeedback records
	 * which feedback each one was added to, so a later "C" state can remove it. clearFeedback
	 * replaces both tables.
	 */
	private Hashtable<String, TGFS_TSWFTOperation> iIDToOperation        = new Hashtable<>();

    private Hashtable<TGFS_TSWFTOperation, WFE_TFeedback> iOperationToFeedback = new Hashtable<>();
	
	public WCWF_TWCWorkflowHandler(WCWF_IViewContext context)
	{
		// The node factory is set before any definition is loaded, so nodes created from XML go
		// through WCWF_TNodeFactory.createWFNode.
		super(new WFE_TDefaultWidgetFactory());
		iContext=context;
		setWFNodeFactory(iNodeFactory );
		if (iContext.getActions().sMode==WCWF_TActions.sSetupMode){
			iCanvasPopupMenu = new CanvasPopupMenu();
			addContextAction(iChangeOutputsAction);
		}
		// Every undoable edit marks the workflow dirty, including the ChangeOuputsEdit fired by
		// the change-outputs panel.
		addUndoableEditListener(new UndoableEditListener()
		{
			public void undoableEditHappened(UndoableEditEvent e)
			{
				setDirty(true);
			}
		});
	}

	public void setErrorReporter(WCWF_IErrorReporter reporter){
		iErrorReporter=reporter;
	}
	public Document getWFDoc(String prefix){
		return this.getWorkflowDefinitionDocument(prefix);		
	}
	
	public void setReadOnly(boolean readonly){
        // The flag is inverted once and captured by the anonymous privileges object. Changing
        // read-only state later requires calling this again, which installs a new privileges
        // object.
        final boolean ro = !readonly;
        setPrivileges(new WFE_IPrivileges()
        {
            public boolean areWorkflowStructureChangesAllowed()
            {
                return ro;
            }

            public boolean areParameterChangedAllowed()
            {
                return ro;
            }
        });
    }
	 
	/**
	 * Adds to the base view the canvas popup, a Delete key binding and each clipboard action's own
	 * accelerator. WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work while any child of the
	 * view has focus.
	 */
	@Override
	public JComponent createView()
	{
		JComponent view = super.createView();
		view.setComponentPopupMenu(iCanvasPopupMenu);
		KeyStroke del = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		view.registerKeyboardAction(getDeleteAction(), del, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		for (Action a : new Action[] { getCutAction(), getCopyAction(), getPasteAction() })
			view.registerKeyboardAction(a, (KeyStroke) a.getValue(Action.ACCELERATOR_KEY), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		return view;
	}
	/**
	 * When convert is true, dropLoc is taken as a view coordinate and converted to a scene
	 * coordinate before the nodes are placed.
	 */
	public void addNode(WCWF_ITaskProxy[] tickets,Point dropLoc, boolean convert){
		iNodeFactory.addNodeViaPopup(tickets, dropLoc, convert);		
	}
	@Override
	public Document setWorkflowDefinition(String definition) throws Throwable{
		// Feedback and the operation tables are emptied before the base class loads the new
		// definition.
		clearFeedback();
		return super.setWorkflowDefinition(definition);
	}
	
	public void setTicketModel(WCWF_TTicketTableModel m){
		iTicketModel=m;
	}
	@Override
	public void clearFeedback()
	{
		super.clearFeedback();
		iIDToOperation = new Hashtable<>();
		iOperationToFeedback = new Hashtable<>();
	}
	public void setPaused(boolean paused){
		wfIsPaused=paused;
	}
	public void setStopping(boolean stopping){
		wfIsStopping=stopping;
	}
	public boolean isStopping(){
		return this.wfIsStopping;
	}
	
	/**
	 * Builds the canvas feedback from an audit document in two passes over the place elements and
	 * returns an Exception carrying error-handler messages, or null. If the audit has no wf or
	 * tokens element, it returns null after clearing feedback and reading the finished flag. The
	 * first pass only records error-handler relations and errors. The second pass creates tokens,
	 * outputs and operations per channel.
	 */
	public Exception addTokens(Document inAudit)
	{
		Exception ret=null;
		this.clearFeedback();
		Element theRoot = inAudit.getRootElement();
		String finished = theRoot.getAttributeValue("finished");
		// A value of "1" means finished and any other value means not finished; a missing
		// attribute leaves the flag unchanged.
		if (finished!=null) wfIsFinished = finished.equals("1");
		Element theWorkflowGroup = theRoot.getChild("wf");
		if (theWorkflowGroup == null)
		{
			return ret;
		}
		String paused = theWorkflowGroup.getAttributeValue("paused");
		if (paused!=null) wfIsPaused = paused.equals("1");
		Element theTokensGroup = theWorkflowGroup.getChild("tokens");
		if (theTokensGroup == null)
		{
			return ret;
		}
		List<?> places = theTokensGroup.getChildren("place");
		for (Object placeIt : places)
		{
			// the first run is to check and report an error
			Element place = (Element) placeIt;
			// Matches by substring of the node id, so any node whose id contains either text
			// counts as error handling.
			if (place.getAttributeValue("node").contains("errorhandling")||place.getAttributeValue("node").contains("wfconstruct-errorhandler"))
			{
				List<?> tokens = place.getChildren("token");
				for (Object tokenIt : tokens)
				{
					Element token = (Element) tokenIt;
					String parentid = token.getAttributeValue("parentid");
					// Groups error-handler token ids under their parent token id, which is the
					// layout getFutureTokens expects.
					Vector<String> debug=debugNodes.get(parentid);
					if (debug==null){
						debug=new Vector<>();
						debugNodes.put(parentid, debug);
					}
					if (!debug.contains(token.getAttributeValue("id"))) debug.add(token.getAttributeValue("id"));
					// Remembers each error-handler token's parent so that children of this token
					// can inherit it as an extra ancestor in the second pass.
					fakeParents.put(token.getAttributeValue("id"), token.getAttributeValue("parentid"));
					String channel=place.getAttributeValue("channel");
					// Only tokens on the wfoutput.error channel of an errorhandling node produce
					// the returned exception. When several do, the last one processed wins.
					if (place.getAttributeValue("node").contains("errorhandling") && channel!=null&&channel.equals("wfoutput.error")){

						Element tokenDataElement = token.getChild("tokendata");
						if (tokenDataElement != null)
						{
							WFEngineTokenData tokenData = null;
							try{
								tokenData = new WFEngineTokenData(jdomToW3(tokenDataElement));
							}catch(JDOMException e){
								e.printStackTrace();
							}
							if (tokenData==null) continue;
							Hashtable errors=(Hashtable)tokenData.getData().get("errors");
							String errorString=getErrorString(errors);
							// The message key goes into the Exception, and the joined error text
							// from getErrorString goes into its cause.
							ret= new Exception("wferror.errorhandler",new Error(errorString));
						
						}
					}
				}
			}
		}
		// Second pass. Places whose node or channel cannot be resolved in the current definition
		// are skipped.
		for (Object placeIt : places)
		{
			Element place = (Element) placeIt;
			String nodeID = place.getAttributeValue("node");
			WFE_TWFNode theNode = getWFNode(nodeID);
			if (theNode == null) continue;

			String channelID = place.getAttributeValue("channel");
			// A channel substitute registered for the id takes precedence over the node's own
			// channel with that id.
			WFE_TChannel theChannel = theNode.getChannelSubstitute(channelID);
			if (theChannel == null)
			{
				theChannel = theNode.getChannel(channelID);
			}
			if (theChannel == null) continue;

			WFE_TFeedback feedback=theChannel.getFeedback();
			// An existing channel feedback is reused so tokens accumulate on it. A new one is
			// attached to the channel only after the token loop, and only if tokens were
			// collected.
			if (feedback == null) feedback=new WFE_TFeedback();
			ArrayList<WFE_TToken> packets = new ArrayList<>();
			List<?> tokens = place.getChildren("token");
			for (Object tokenIt : tokens)
			{
				Element token = (Element) tokenIt;
				String tokenID = token.getAttributeValue("id");
				ArrayList<String> parentTokenIDs = new ArrayList<>();
				String parentID = token.getAttributeValue("parentid");
				// Builds the ancestor list. For example, parentid E1 with fakeParents E1→P0 and
				// P0→Q gives [E1, P0, Q]. The chain is followed at most two steps, and ids from
				// the parents element are appended after it.
				if (parentID != null)
				{
					parentTokenIDs.add(parentID);
					if (fakeParents.containsKey(parentID)){
						String secondParentID =fakeParents.get(parentID);
						parentTokenIDs.add(secondParentID);
						if (fakeParents.containsKey(secondParentID)) parentTokenIDs.add(fakeParents.get(secondParentID));							
					}	
				}
				Element parentsNode = token.getChild("parents");
				if (parentsNode != null)
				{
					List<?> parents = parentsNode.getChildren("parent");
					for (Object parentIt : parents)
					{
						Element parent = (Element) parentIt;
						String id = parent.getAttributeValue("id");
						parentTokenIDs.add(id);
					
					}
				}
				ArrayList<WFE_TOutput> items = new ArrayList<>();
				Element tokenDataElement = token.getChild("tokendata");
				String subtask=token.getAttributeValue("subtask");
				if (tokenDataElement != null)
				{
					WFEngineTokenData tokenData = null;
					try{
						tokenData = new WFEngineTokenData(jdomToW3(tokenDataElement));
					}catch(JDOMException e){
						e.printStackTrace();
					}
					// If the token data cannot be parsed, the token is skipped completely and gets
					// no packet.
					if (tokenData==null) continue;
					Vector<String> files = tokenData.getFileNames();
					Vector<String> fileIDs = tokenData.getFiles();
					List<Boolean> processed = tokenData.getFilesProcessed();
					Hashtable errors=(Hashtable)tokenData.getData().get("errors");
					String errorString=getErrorString(errors);
					// The error text is appended to every file name. For example, files [a, b]
					// with processed [true, false] produce only an output for b. A tokendata
					// stranded value of "2" marks each output rejected.
					if (files.size() > 0)
					{
						for (int i = 0; i < files.size(); i++)
						{
							TGFS_TSWFTOutput output = new TGFS_TSWFTOutput(fileIDs.get(i), files.get(i)+(errorString==null?"":errorString));
							if ("2".equals(tokenDataElement.getAttributeValue("stranded"))){
								output.setRejected(true);
							}
							if (!processed.get(i)) items.add(output);
						}
					}
					else
					{
						// A token without files still gets one placeholder output, created with
						// forceNoView so that it never offers a View entry.
						TGFS_TSWFTOutput output = new TGFS_TSWFTOutput("", Loc.translate("wfedit.output.nodocuments") + (errorString==null?"":errorString), true);
						items.add(output);
					}
				}
				String operationID = token.getAttributeValue("opid");
				if (operationID != null)
				{
					
					// "R" marks a running operation. It is created once per opid, attached to this
					// channel's feedback, and gets outputs appended. For example, existing outputs
					// [x] plus parent outputs [y, z] become [x, y, z].
					if ("R".equals(token.getAttributeValue("opstate"))){
						TGFS_TSWFTOperation operation = iIDToOperation.get(operationID);
						if (operation == null)
						{
							operation = new TGFS_TSWFTOperation(operationID);
							operation.setStatus(new WFE_TStatus());
							iIDToOperation.put(operationID, operation);
							iOperationToFeedback.put(operation, feedback);
						}
	
						if (!feedback.getOperations().contains(operation))
						{
							feedback.addOperation(operation);
						}
	
						if (!parentTokenIDs.isEmpty())
						{
							ArrayList<WFE_TOutput> outputs = new ArrayList<>(operation
									.getOutputs());
	
							// Only the first parent id is used. If that parent is a clone, the
							// token it was cloned from supplies the outputs; when none is found,
							// this token's own items are used instead.
							TGFS_TSWFTToken parentToken = (TGFS_TSWFTToken)this.getToken(parentTokenIDs.get(0));
							if (parentToken != null) {					
								if (parentToken.getCloneID()!=null)parentToken=(TGFS_TSWFTToken)this.getToken(parentToken.getCloneID());
								if (parentToken!=null){
									outputs.addAll(parentToken.getOutputs());
								}
								else
								{
									// if the parent token cannot be found then
									// add all the
									// output that was found for this token
									// instead of just
									// the output that this parent has
									outputs.addAll(items);
								}
	
							}
							else
							{
								// if the parent token cannot be found then add
								// all the
								// output that was found for this token instead
								// of just
								// the output that this parent has
								outputs.addAll(items);
							}
							operation.setOutputs(outputs);
						}
					}
					else if ("C".equals(token.getAttributeValue("opstate"))){
						TGFS_TSWFTOperation operation = iIDToOperation.get(operationID);
						if (operation!=null){
							WFE_TFeedback operationFeedback = iOperationToFeedback.get(operation);
							if (operationFeedback != null){
								
	        					operationFeedback.removeOperation(operation);
	        					iOperationToFeedback.remove(operation);
	        				}
							iIDToOperation.remove(operation.getID());
							
						}						
					}
				}
				String isImport = token.getAttributeValue("import");
				// Import tokens still update operations above but get no packet or outputs of
				// their own.
				if (isImport != null && isImport.equals("1"))
				{
					continue;
				}
				boolean display = true;
				// Tokens already processed on an input channel, and every token on an internal
				// channel, are not displayed.
				if (theChannel instanceof WFE_TInputChannel)
				{
					String isProcessedStr = token
							.getAttributeValue("processed");
					if (isProcessedStr != null && isProcessedStr.equals("1"))
					{
						display = false;
					}
				}
				else if (theChannel instanceof WFE_TInternalChannel)
				{
					display = false;
				}

				String cloneID = token.getAttributeValue("cloneid");
				boolean isStranded = "1".equals(token.getAttributeValue("stranded"));

				WFE_TOperation op = null;
				// When display is false the inner block is skipped and status stays null, so no
				// operation is attached. Operations are built for visible tokens with a subtask in
				// a workflow that has not finished.
				if ((subtask!=null&&!this.wfIsFinished)||!display){
					String status = null;
					WFE_TStatus.State state = null;
					int progress=0;
					if (display){
						// For task nodes the token's status is looked up in the task's status
						// list. A created status gives WAITING, and any other non-completion
						// status gives RUNNING with the list's progress. A completion or unknown
						// status gives ON_HOLD with an empty phase while paused, and no operation
						// otherwise.
						if (theNode instanceof WCWF_TWCTaskNode){
							WCWF_TWCTaskNode tNode=(WCWF_TWCTaskNode)theNode;
							WCWF_TTaskTypeViewWrapper task = tNode.getTask();
							String taskstatus=token.getAttributeValue("status");
							WCWF_TTaskTypeStatusListWrapper statusList=task.getStatusList();
							WCWF_TTaskTypeStatusWrapper wrapper=statusList.getStatusWrapper(taskstatus);
							if (wrapper!=null&&!statusList.isCompletionStatus(wrapper)){
								if(statusList.isCreatedStatus(wrapper)){
									state=WFE_TStatus.State.WAITING;
								}else{
									state=WFE_TStatus.State.RUNNING;
								}
								status=wrapper.getName();
								progress=statusList.getProgress(wrapper);
							}
							else if (this.wfIsPaused){
								state = WFE_TStatus.State.ON_HOLD;
								status = "";
							}
	
						}
						else if (theNode instanceof WCWF_TDefaultAutoNode){
							// A waittask with an empty timer just shows the waiting text.
							// Otherwise the timer is read as epoch milliseconds and the date is
							// appended to that text.
							if (((WCWF_TDefaultAutoNode)theNode).getType().equals("waittask")){
								String timer=token.getAttributeValue("timer");
								if (timer.length()==0){
									status=Loc.translate("waittask.waiting");
									state=WFE_TStatus.State.ON_HOLD_UNTIL;
								}
								else{
									try{
										Date date=new Date(Long.parseLong(timer));
										status=Loc.translate("waittask.waiting")+date.toString();
										state=WFE_TStatus.State.ON_HOLD_UNTIL;
									}
									catch(Exception ex){
										
									}
									
								}
								
							}
							else
							{
								// Other automatic nodes show their translated status attribute. A
								// non-empty status without a state becomes RUNNING with a fixed
								// progress of 50, and an empty status produces no operation.
								status= Loc.translate(token.getAttributeValue("status"));
							}
							if (status.equals("")) status = null;
							else if (state==null){
								state=WFE_TStatus.State.RUNNING;
								progress=50;
							}
										
						}
						else
						{
							status=null;
						}
						
	
					}
					// The status operation carries the same output items as the token, so they
					// appear on the operation as well.
					if (status!=null){
						op=new WFE_TOperation();
						WFE_TStatus s = new WFE_TStatus();
						s.setState(state);
						op.setStatus(s);
						op.setOutputs(items);
						s.setPhase(status);
						s.setProgress(progress);
					}
				}

				String[] parents = new String[parentTokenIDs.size()];
				parents = parentTokenIDs.toArray(parents);
				// The constructor hides the token when cloneID is set, so only original tokens are
				// drawn.
				TGFS_TSWFTToken packet = new TGFS_TSWFTToken(tokenID, parents, cloneID);
				packet.setOutputs(items);
				packet.setStranded(isStranded);
				if (op!=null){
					packet.addOperation(op);
				}
				packets.add(packet);
				// The token is registered with the handler before its outputs, since addOutput
				// takes the packet as its owner.
				addToken(theChannel, packet);

				for (WFE_TOutput item : items)
				{
					addOutput(packet, item);
				}

			}
			// A place whose tokens were all skipped adds no feedback to the canvas.
			if (packets.isEmpty()) continue;
			// Feedback is attached only the first time. If the channel can be an edge target, its
			// pin node gets the same feedback as well.
			if (theChannel.getFeedback() == null)
			{
				addFeedback(theChannel, feedback);
				theChannel.setFeedback(feedback);
				if (theChannel.isPotentialEdgeTarget())
				{
					WFE_INode node = getPinNode(theChannel);
					if (node != null)
					{
						node.setFeedback(feedback);
					}
				}
			}

			// Tokens are added to the feedback in one batch per place.
			WFE_TToken[] packetArray = new WFE_TToken[packets.size()];
			packets.toArray(packetArray);
			feedback.addTokens(packetArray);

		}

		// The view is validated and repainted once, after every place has been handled.
		validate();
		repaint();
		return ret;
	}	
	/**
	 * Converts a JDOM element into a W3C DOM element.
	 */
	private org.w3c.dom.Element jdomToW3(Element element ) throws JDOMException
	{
		// Builds a standalone W3C document whose root has the JDOM element's name and holds a copy
		// of its children. If no document builder can be configured, the root stays null and null
		// is returned.
		org.w3c.dom.Element root = null;
		try
		{
			org.w3c.dom.Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			root = d.createElement(element.getName());
			d.appendChild(root);
			cloneElement(root, element);

		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}

		return root;
	}

	/**
	 * Copies child element names and trimmed text recursively; attributes are not copied. A
	 * child's text is set before its own children are appended, and whitespace-only text is
	 * dropped.
	 */
	private void cloneElement(org.w3c.dom.Element root, Element element) {
		for (Element  child : (List<Element>) element.getChildren())
		{
			org.w3c.dom.Element el = root.getOwnerDocument().createElement(child.getName());
			String value = child.getText().trim();
			if (value!=null && value.length()>0){
				el.setTextContent(value);
			}
			if (child.getChildren().size() > 0 ){
				cloneElement(el , child);
			}
			root.appendChild(el);
		}
		
	}

	/**
	 * Joins translated error messages, with a period before each one when the text does not
	 * already end with one. For example, two errors A and B give " Errors:  A. B". From the
	 * seventh message on, "..." is appended and the method returns. Order follows the Hashtable
	 * enumeration, and null input gives null.
	 */
	private String getErrorString(Hashtable errors) {
		String errorString=null;
		if (errors!=null){
			errorString=" Errors: ";
			Enumeration keys=errors.keys();
			int i=0;
			while (keys.hasMoreElements()){
				String key=(String)keys.nextElement();
				Hashtable error=(Hashtable)errors.get(key);
				String errormessage=(String)error.get("message");
				if (i>0&&!errorString.endsWith(".")) errorString+=".";
				errorString+=" "+Loc.translate(errormessage);
				if (i>5){
					errorString+="...";
					return errorString;
				}
				i++;
			}	
		}
		return errorString;
	}

	public boolean isWFFinished(){
		return this.wfIsFinished;
	}
	public boolean isWFPaused(){
		return this.wfIsPaused;
	}
	@Override
	protected void notifyWFNodeRemoved(WFE_TWFNode node, boolean flag)
	{
		// The listener is detached and the node removed from the type index before the base class
		// handles the removal.
		node.removePropertyChangeListener(iWFNodePropertyChangeHandler);
		String nodeType = node.getType();
		getWFNodes(nodeType).remove(node);
		super.notifyWFNodeRemoved(node, flag);
	}

	@Override
	protected void notifyWFNodeAdded(final WFE_TWFNode n,
			boolean isCreatedViaXML)
	{
		// The node is indexed and observed before the synthetic tag event is fired, so the tag
		// handler can find its counterpart nodes.
		getWFNodes(n.getType()).add(n);
		n.addPropertyChangeListener(iWFNodePropertyChangeHandler);
		// Nodes loaded with a tag go through the same tag-catalog pairing as a live tag change,
		// with null as the old value.
		if (n.getTag() != null)
		{
			PropertyChangeEvent e = new PropertyChangeEvent(n, "tag", null,
					n.getTag());
			iWFNodePropertyChangeHandler.propertyChange(e);
		}
		// Output channels of every added node share the factory's feedback popup menu.
		for (WFE_TOutputChannel oc : n.getOutputChannels())
		{
			oc.setFeedbackPopupMenu(iFeedbackPopupMenu);
			oc.setFeedbackAction(new AbstractAction(){
				@Override
				public void actionPerformed(ActionEvent e) {
					System.out.println("Hello Node Added");
					
				}
			});			
		}
		super.notifyWFNodeAdded(n, isCreatedViaXML);
	}

	@Override
	protected void notifyEditWFNode(WFE_TWFNode n)
	{
		// Only brings the visible parameter window to the front; the base implementation is not
		// called.
		getVisibleParamWindow(n).setAlwaysOnTop(true);
	}

	// ////////////////////////////////////////////////////////////
	//
	// Dynamic Canvas PopupMenu
	//
	// ////////////////////////////////////////////////////////////

	private class CanvasPopupMenu extends WFE_TPopupMenu
	{
		private static final long	serialVersionUID	= -1227772695804656329L;

		/**
		 * The menu is bound to this handler, and preShow rebuilds its items each time it opens.
		 */
		public CanvasPopupMenu()
		{
			super(WCWF_TWCWorkflowHandler.this);
		}

		@Override
		public void preShow(Component invoker, int x, int y)
		{
			// Items are rebuilt on every opening. Outside setup mode the menu is left empty.
			removeAll();
			if (iContext.getActions().sMode==WCWF_TActions.sSetupMode){
				Set<?> selectedObjects = getSelectedObjects();
				// With nothing selected the menu offers clipboard actions, a sticky note and a
				// resource reload. The reload is handled by the error reporter, which must be set
				// through setErrorReporter first.
				if (selectedObjects.isEmpty())
				{
					add(getCutAction());
					add(getCopyAction());
					add(getPasteAction());
					add(getDeleteAction());
					addSeparator();
					add(getAction("WFHandler/AddStickyNote"));
					addSeparator();				
					AbstractAction refresh=new AbstractAction(){
						@Override
						public void actionPerformed(ActionEvent e) {
							iErrorReporter.reloadResources();
						}				
					};
					refresh.putValue(AbstractAction.NAME, Loc.translate("wfloading.reloadresources"));
					add(refresh);
				}else
				{
					/*
					 * Determine whether operations are selected
					 */
					boolean areOperationsSelected = false;

					// A selection that contains any operation gets no node actions; the node
					// entries below appear only when nodes are selected and operations are not.
					Collection<WFE_TOperation> operations = getOperations();
					if (!operations.isEmpty())
					{
						for (Object selected : selectedObjects)
						{
							if (operations.contains(selected))
							{
								areOperationsSelected = true;
								break;
							}
						}
					}

					/*
					 * Determine whether nodes are selected
					 */
					boolean areNodesSelected = false;

					Collection<WFE_INode> nodes = getNodes();
					if (!nodes.isEmpty())
					{
						for (Object selected : selectedObjects)
						{
							if (nodes.contains(selected))
							{
								areNodesSelected = true;
								break;
							}
						}
					}
					
					boolean areBrokenNodesSelected = false;

					// The labelled block lets the loop stop at the first broken selected node.
					brokenNodesCheck: {
						if (!nodes.isEmpty())
						{
							for (Object selected : selectedObjects)
							{
								if (nodes.contains(selected) && selected instanceof WFE_TWFNode && ((WFE_TWFNode) selected).isBroken())
								{
									areBrokenNodesSelected = true;
									break brokenNodesCheck;
								}
							}
						}						
					}
					
					/*
					 * Check filter conditions
					 */
					boolean onlyNodesAreSelected = areNodesSelected && !areOperationsSelected;

					if (onlyNodesAreSelected)
					{
						if (getPrivileges().areWorkflowStructureChangesAllowed())
						{
							add(getCutAction());
							add(getCopyAction());
							add(getPasteAction());
							add(getDeleteAction());
						}
						
						addSeparator();

						add(iEditWFNodeParametersAction);

						Collection<WFE_TWFNode> selectedWFNodes = getSelectedWFNodes();
						// Parameter editing needs exactly one selected node that is not broken and
						// has a parameter panel class.
						iEditWFNodeParametersAction.setEnabled(selectedWFNodes
								.size() == 1
								&& !selectedWFNodes.iterator().next().isBroken()
								&& selectedWFNodes.iterator().next()
										.getParamPanelClassName() != null);

						if (getPrivileges().areWorkflowStructureChangesAllowed())
						{
							// Change outputs is enabled only when no selected node is broken and
							// at least one selected node has a WARNING output channel.
							iChangeOutputsAction.setEnabled(!areBrokenNodesSelected);
							
							if (iChangeOutputsAction.isEnabled())
							{
								boolean enabled = false;
								for (Iterator<WFE_TWFNode> it = selectedWFNodes.iterator() ; !enabled && it.hasNext();)
								{
									WFE_TWFNode selectedWFNode = it.next();
									enabled = selectedWFNode.getOutputChannels(WFE_TChannel.Type.WARNING).size() > 0; 
								}
								iChangeOutputsAction.setEnabled(enabled);
							}
							
							add(iChangeOutputsAction);
						}
					}
				}
				
			}
		}
	}
	
	private class WFNodePropertyChangeHandler implements PropertyChangeListener
	{
		/**
		 * For outputChannels changes, the node's context actions are rebuilt and its new channels
		 * are hooked to the shared feedback popup. For tag changes, the tag catalogs of the paired
		 * marker and selector nodes are updated.
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			WFE_TWFNode source = (WFE_TWFNode) evt.getSource();
			if ("outputChannels".equals(evt.getPropertyName()))
			{
				setContextActionsFor(source);
				for (WFE_TOutputChannel oc : source.getOutputChannels())
				{
					oc.setFeedbackPopupMenu(iFeedbackPopupMenu);
					oc.setFeedbackAction(new AbstractAction(){
						@Override
						public void actionPerformed(ActionEvent e) {
							System.out.println("from propertychange");
						}
						
					});
				}
			}
			else if ("tag".equals(evt.getPropertyName()))
			{
				String oldval = (String) evt.getOldValue();
				String newval = (String) evt.getNewValue();
				String type = source.getType();
				System.out.println("tag property change: " + oldval + " -> " + newval);
				System.out.println("source type: " + type);
				// Only token markers and marked token selectors have counterparts. For any other
				// type the list stays empty, so the source's catalog is just cleared.
				List<WFE_TWFNode> relatedWFNodes = Collections.emptyList();
				if ("wfconstruct-tokenmarker".equals(type))
				{
					relatedWFNodes = getWFNodes("wfconstruct-markedtokenselector");
				}
				else if ("wfconstruct-markedtokenselector".equals(type))
				{
					relatedWFNodes = getWFNodes("wfconstruct-tokenmarker");
				}
				// Example: a marker whose tag changes from A to B makes every selector drop A and
				// add B. The marker's own catalog is rebuilt from all selector tags.
				source.getTagCatalog().clear();
				for (WFE_TWFNode n : relatedWFNodes)
				{
					if (oldval != null)
					{
						n.getTagCatalog().remove(oldval);
					}
					if (newval != null)
					{
						n.getTagCatalog().add(newval);
					}
					source.getTagCatalog().add(n.getTag());
				}
			}
		}
	}

	/**
	 * Returns the live list stored in iType2WFNodes, so callers that add to or remove from it
	 * update the index. An unknown type gets a new empty list stored under it.
	 */
	private ArrayList<WFE_TWFNode> getWFNodes(String type)
	{
		ArrayList<WFE_TWFNode> retval;
		if (iType2WFNodes.containsKey(type))
		{
			retval = iType2WFNodes.get(type);
		}
		else
		{
			retval = new ArrayList<>();
			iType2WFNodes.put(type, retval);
		}
		return retval;
	}

	/**
	 * Rebuilds a node's context actions from scratch. Change outputs is offered for nodes with a
	 * WARNING output channel and for type bstask.
	 */
	private void setContextActionsFor(WFE_TWFNode n)
	{
		n.clearContextActions();

		// populate type specific action list
		if (n.getOutputChannels(WFE_TChannel.Type.WARNING).size()>0 || "bstask".equals(n.getType()))
		{
			n.addContextAction(iChangeOutputsAction);
		}

		// remove last one if it has been set to null
		WFE_IContextAction[] ctxActions = n.getContextActions();
		// A trailing null entry in the action array is removed by its index.
		if (ctxActions.length > 0 && ctxActions[ctxActions.length - 1] == null)
		{
			n.removeContextAction(ctxActions.length - 1);
		}
	}

	private class EditWFNodeParametersAction extends AbstractAction
	{
		public EditWFNodeParametersAction()
		{
			putValue(AbstractAction.NAME, Loc.translate("tgf.bswfedit.ctx.edittic"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Acts only on a single selection, matching the enabling rule in preShow.
			Collection<WFE_TWFNode> selectedWFNodes = getSelectedWFNodes();
			if (selectedWFNodes.size() == 1)
			{
				handleEditNode(selectedWFNodes.iterator().next());
			}
		}

	}

	private class ChangeOutputsAction extends WFE_IContextAction
	{
		public ChangeOutputsAction()
		{
			putValue(AbstractAction.NAME, Loc.translate("tgf.bswfedit.tsk.ctx.co"));
			putValue(AbstractAction.ACTION_COMMAND_KEY, ACTION_CHANGE_OUTPUTS);
		}

		/**
		 * Opens the change-outputs panel in a modal parameter dialog owned by the view's frame or
		 * dialog. If the view has no such window, nothing happens.
		 */
		public void actionPerformed(ActionEvent e)
		{
			WFE_TParamDialog dlg = null;
			Window win = SwingUtilities.getWindowAncestor(getView());
			if (win instanceof Frame)
			{
				dlg = new WFE_TParamDialog((Frame) win);
			}
			else
			{
				if (win instanceof Dialog)
				{
					dlg = new WFE_TParamDialog((Dialog) win);
				}
			}

			if (dlg != null)
			{
				ChangeOutputsPanel pnl = new ChangeOutputsPanel();
				Collection<WFE_TWFNode> selWFNodes = getSelectedWFNodes();
				pnl.setWFNodes(selWFNodes.toArray(new WFE_TWFNode[selWFNodes.size()]));
				dlg.setWFNodeParamPanel(pnl);
				dlg.setLocationRelativeTo(win);
				// Being modal, setVisible blocks until the dialog closes, and the dialog is
				// disposed right afterwards.
				dlg.setModal(true);
				dlg.setVisible(true);
				dlg.dispose();
			}
		}

		/**
		 * Lets the action apply to several selected nodes at once, which ChangeOutputsPanel
		 * handles through setWFNodes.
		 */
		public boolean isMultipleSelectionSupported()
		{
			return true;
		}

		public void itemStateChanged(ItemEvent e)
		{
		}
	}
	
	private class ChangeOutputsPanel extends WFE_TAbstractParamPanel
	{
		/**
		 * iWarningPolicy stays null, meaning no change, until a radio button is chosen or
		 * setWFNodes finds one policy shared by all selected nodes. The Boolean fields use null
		 * the same way.
		 */
		private JLabel							iLWarningHandling;

		private JRadioButton					iRBOKOnWarning;
		private JRadioButton					iRBErrorOnWarning;
		private JRadioButton					iRBDedicatedHandling;
		private String							iWarningPolicy = null;
		
		private JCheckBox						iCBInputsAtOutput;
		private JCheckBox						iCBReportsAtOutput;
		private Boolean							iInputsAtOutput = null;
		private Boolean							iReportsAtOutput = null;
		
		private WFE_TWFNode[]						iWFNodes;

		public ChangeOutputsPanel()
		{
			init();
		}

		public void dispose()
		{
		}

		public boolean notifyCancel()
		{
			return true;
		}

		/**
		 * Applies the chosen policy only to nodes that have a WARNING output channel, recording
		 * each old policy at the node's index. Nodes without one keep a null entry, which undo and
		 * redo skip.
		 */
		public boolean notifyOK()
		{
			String[] oldWarningPolicies = new String[iWFNodes.length];
			Boolean[] oldInputsAtOutputs = new Boolean[iWFNodes.length];
			Boolean[] oldReportsAtOutputs = new Boolean[iWFNodes.length];
			
			if (iWarningPolicy != null)
			{
				for (int index = 0 ; index < iWFNodes.length ; index++)
				{
					WFE_TWFNode n = iWFNodes[index];
					if (n.getOutputChannels(WFE_TChannel.Type.WARNING).size() > 0)
					{
						oldWarningPolicies[index] = n.getWarningPolicy();
						n.setWarningPolicy(iWarningPolicy);
					}
				}
			}
						
			// The edit is fired after the changes have been applied. An AbstractUndoableEdit
			// starts in the done state, so the undo manager receives it ready to undo.
			if (iWarningPolicy != null || iInputsAtOutput != null || iReportsAtOutput != null)
			{
				ChangeOuputsEdit edit = new ChangeOuputsEdit(iWFNodes, oldWarningPolicies, iWarningPolicy, oldInputsAtOutputs, iInputsAtOutput, oldReportsAtOutputs,iReportsAtOutput);
				UndoableEditEvent event = new UndoableEditEvent(this, edit);
				fireUndoableEditEvent(event);
			}
			
			return true;
		}

		public void setWFNode(WFE_TWFNode n)
		{
		}

		/**
		 * Preselects a radio button only when every node has a WARNING channel and all share one
		 * policy. For example, two nodes with okonwarning plus one node without a channel leave
		 * the buttons unselected. When no node has such a channel, the warning controls are
		 * hidden.
		 */
		public void setWFNodes(WFE_TWFNode[] wfNodes)
		{
			this.iWFNodes = wfNodes;
			HashSet<Object> hs = new HashSet<>(3);
			int count = 0;
			for (WFE_TWFNode n : wfNodes)
			{
				if (n.getOutputChannels(WFE_TChannel.Type.WARNING).size() > 0)
				{
					hs.add(n.getWarningPolicy());
					count++;
				}
			}
			if (hs.size() == 1 && wfNodes.length == count)
			{
				String wp = (String) hs.iterator().next();
				if ("okonwarning".equals(wp))
				{
					iRBOKOnWarning.setSelected(true);
				}
				else
				{
					if ("erroronwarning".equals(wp))
					{
						iRBErrorOnWarning.setSelected(true);
					}
					else
					{
						if ("dedicatedhandling".equals(wp))
						{
							iRBDedicatedHandling.setSelected(true);
						}
					}
				}
				iWarningPolicy = wp;
			}
			else
			{
				if (hs.size() == 0)
				{
					iLWarningHandling.setVisible(false);
					iRBOKOnWarning.setVisible(false);
					iRBErrorOnWarning.setVisible(false);
					iRBDedicatedHandling.setVisible(false);
				}
			}
			
			hs.clear();
			count = 0;
			if (hs.size() == 1 && wfNodes.length == count)
			{
				Boolean inputsAtOutput = (Boolean) hs.iterator().next();
					iCBInputsAtOutput.setSelected(inputsAtOutput);
				iInputsAtOutput = inputsAtOutput;
			}
			else
			{
				if (hs.size() == 0)
				{
					iCBInputsAtOutput.setVisible(false);
				}
			}

			hs.clear();
			count = 0;
			if (hs.size() == 1 && wfNodes.length == count)
			{
				Boolean reportsAtOutput = (Boolean) hs.iterator().next();
				iCBReportsAtOutput.setSelected(reportsAtOutput);
				iReportsAtOutput = reportsAtOutput;
			}
			else
			{
				if (hs.size() == 0)
				{
					iCBReportsAtOutput.setVisible(false);
				}
			}

		}

		private void init()
		{
			iLWarningHandling = new JLabel(Loc.translate("tgf.bswfedit.co.wh"));
			if (iLWarningHandling.getBorder() == null)
			{
				iLWarningHandling.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
			}

			JPanel pnlRadioButtons = new JPanel();
			pnlRadioButtons.setLayout(new BoxLayout(pnlRadioButtons, BoxLayout.Y_AXIS));
			iRBOKOnWarning = new JRadioButton(Loc.translate("bswfedit.hw.rb.okonwarning"));
			iRBErrorOnWarning = new JRadioButton(Loc.translate("bswfedit.hw.rb.erroronwarning"));			
			iRBDedicatedHandling = new JRadioButton(Loc.translate("bswfedit.hw.rb.dedicatedhandling"));
			// The action commands are the policy strings that setWFNodes compares against and that
			// the action listener stores in iWarningPolicy.
			iRBOKOnWarning.setActionCommand("okonwarning");
			iRBErrorOnWarning.setActionCommand("erroronwarning");
			iRBDedicatedHandling.setActionCommand("dedicatedhandling");
			WarningPolicyActionListener wpal = new WarningPolicyActionListener();
			iRBOKOnWarning.addActionListener(wpal);
			iRBErrorOnWarning.addActionListener(wpal);
			iRBDedicatedHandling.addActionListener(wpal);
			// The button group keeps the three policies mutually exclusive.
			ButtonGroup grp = new ButtonGroup();
			grp.add(iRBOKOnWarning);
			grp.add(iRBErrorOnWarning);
			grp.add(iRBDedicatedHandling);
			pnlRadioButtons.add(iRBOKOnWarning);
			pnlRadioButtons.add(iRBErrorOnWarning);
			pnlRadioButtons.add(iRBDedicatedHandling);

			iCBInputsAtOutput = new JCheckBox(Loc.translate("tgf.bswfedit.co.io"));
			iCBInputsAtOutput.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					iInputsAtOutput = e.getStateChange() == ItemEvent.SELECTED;
				}
			});

			iCBReportsAtOutput = new JCheckBox(Loc.translate("tgf.bswfedit.co.ro"));
			iCBReportsAtOutput.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					iReportsAtOutput = e.getStateChange() == ItemEvent.SELECTED;
				}
			});

			// Controls are stacked in one GridBag column. The final empty panel with weighty 1
			// takes the spare height and keeps the controls at the top.
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1d;
			c.anchor = GridBagConstraints.LINE_START;
			add(iLWarningHandling, c);
			c.gridy++;
			c.insets = new Insets(5, 20, 0, 0);
			add(pnlRadioButtons, c);
			c.gridy++;
			c.insets = new Insets(20, 0, 0, 0);
			c.anchor = GridBagConstraints.LINE_START;
			add(iCBInputsAtOutput, c);
			c.gridy++;
			c.insets = new Insets(20, 0, 0, 0);
			c.anchor = GridBagConstraints.LINE_START;
			add(iCBReportsAtOutput, c);
			c.gridy++;
			c.weighty = 1d;
			add(new JPanel(), c);
		}
		
		/**
		 * Records old and new values per node index, in the same order as the panel's node array.
		 */
		private class ChangeOuputsEdit extends AbstractUndoableEdit 
		{
			private WFE_TWFNode[]	mNodes;
	
			String[]			mOldWarningPolicies;
			String				mNewWarningPolicy;
			
			Boolean[]			mOldInputsAsOutputs;
			Boolean				mNewInputsAsOutput;
			
			Boolean[]			mOldReportsAtOutputs;			
			Boolean				mNewReportsAtOutput;
	
			public ChangeOuputsEdit(WFE_TWFNode[] inNodes, String[] inOldWarningPolicies, String inNewWarningPolicy, Boolean[] inOldInputsAsOutputs, Boolean inNewInputsAsOutput, Boolean[] inOldReportsAtOutputs, Boolean inNewReportsAtOutput)
			{
				mNodes = inNodes;
				mOldWarningPolicies = inOldWarningPolicies;
				mNewWarningPolicy = inNewWarningPolicy;
				mOldInputsAsOutputs = inOldInputsAsOutputs;
				mNewInputsAsOutput = inNewInputsAsOutput;
				mOldReportsAtOutputs = inOldReportsAtOutputs;
				mNewReportsAtOutput = inNewReportsAtOutput;
			}
	
			public String getPresentationName()
			{
				return Loc.translate("tgf.bswfedit.action.changeOutputs");
			}
	
			/**
			 * super.undo checks that the edit can be undone and throws CannotUndoException
			 * otherwise. Only nodes with a recorded old policy are restored.
			 */
			public void undo() throws CannotUndoException
			{
				super.undo();
				for (int index = 0 ; index < mNodes.length ; index++)
				{
					WFE_TWFNode node = mNodes[index];
					String warningPolicy = mOldWarningPolicies[index];
					if (warningPolicy != null)
					{
						node.setWarningPolicy(warningPolicy);
					}
				}
			}
	
			/**
			 * Reapplies the new policy only to nodes that had an old policy recorded, which are
			 * exactly those changed by notifyOK.
			 */
			public void redo() throws CannotRedoException
			{
				super.redo();
				for (int index = 0 ; index < mNodes.length ; index++)
				{
					WFE_TWFNode node = mNodes[index];
					String warningPolicy = mOldWarningPolicies[index];
					if (warningPolicy != null && mNewWarningPolicy != null)
					{
						node.setWarningPolicy(mNewWarningPolicy);
					}
				}
			}
		}
		
		private class WarningPolicyActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				// The selected button's command becomes the pending policy and is applied in
				// notifyOK.
				System.out.println(e.getActionCommand());
				iWarningPolicy = e.getActionCommand();
			}
		}		
	}
	
	public class TGFS_TSWFTToken extends WFE_TToken
	{
		public static final String	PROPNAME_STATUS		= "status";

		private String mTaskID;		
		private ArrayList<String> mTriggeredTaskIDs = new ArrayList<>();

		private Hashtable<String, WFE_TTodo> mTodos = new Hashtable<>();

		/**
		 * A token with a clone id is created invisible, so only the original token is drawn.
		 */
		public TGFS_TSWFTToken(String inID, String[] inPreviousIDs, String inCloneID)
		{
			super(inID, inPreviousIDs, inCloneID);
			this.setVisible(inCloneID == null);
		}

		public void setTaskID(String taskID)
		{
			mTaskID = taskID;
		}

		public void setTriggeredTaskIDs(ArrayList<String> inTriggeredTaskIDs)
		{
			mTriggeredTaskIDs = inTriggeredTaskIDs;
		}

		/**
		 * Rebuilds the outputs of the operation whose id equals inTaskID. With URLs it creates one
		 * output per URL; otherwise it copies the outputs of the first previous token, or of the
		 * token it was cloned from. An unknown task id leaves everything unchanged.
		 */
		public void setTaskOutputs(String inTaskID, Collection<String> inURLs, Set<String> inRejectedURLs)
		{
			WFE_TOperation operation = getOperationFromTaskID(inTaskID);
			if (operation != null)
			{
				ArrayList<WFE_TOutput> outputs = new ArrayList<>();

				if (inURLs != null && !inURLs.isEmpty())
				{
					for ( String url : inURLs)
					{
						TGFS_TSWFTOutput output = new TGFS_TSWFTOutput("12", "A output");
						outputs.add(output);
					}
				}
				else
				{
					if (getPreviousIDs().length > 0)
					{
						TGFS_TSWFTToken parentToken = (TGFS_TSWFTToken)WCWF_TWCWorkflowHandler.this.getToken(getPreviousIDs()[0]);
						if (parentToken != null){
							if (parentToken.getCloneID()!=null)parentToken=(TGFS_TSWFTToken)WCWF_TWCWorkflowHandler.this.getToken(parentToken.getCloneID());
							if (parentToken!=null){
								if (inRejectedURLs != null && !inRejectedURLs.isEmpty())
								{
									for (WFE_TOutput outputIt : parentToken.getOutputs())
									{
										outputs.add(outputIt);
									}
								}
								else
								{
									outputs.addAll(parentToken.getOutputs());
								}
	
							}
						}
					}
				}
				operation.setOutputs(outputs);
			}
		}

		public void addTodo(String taskID, WFE_TTodo todo)
		{
			mTodos.put(taskID, todo);
			if (mTodos.size() == 1)
			{
				setRequiresAttention(true);
			}
		}

		public void removeTodo(String taskID, WFE_TTodo todo)
		{
			mTodos.remove(taskID);
			if (mTodos.isEmpty())
			{
				setRequiresAttention(false);
			}
		}

		public String getTaskID()
		{
			return mTaskID;
		}

		public ArrayList<String> getTriggeredTaskIDs()
		{
			return mTriggeredTaskIDs;
		}

		/**
		 * Linear search over this token's operations, casting each one to TGFS_TSWFTOperation.
		 */
		public WFE_TOperation getOperationFromTaskID(String inID)
		{
			for (WFE_TOperation operationIt : getOperations())
			{
				TGFS_TSWFTOperation operation = (TGFS_TSWFTOperation)operationIt;
				if (operation.getID().equals(inID))
				{
					return operation;
				}
			}
			return null;
		}
	}
	
	public class TGFS_TSWFTOperation extends WFE_TOperation
	{
		private String mID;

		public TGFS_TSWFTOperation(String inID)
		{
			mID = inID;
		}

		public String getID()
		{
			return mID;
		}

		/**
		 * Hash and equality combine the owning handler and the id. Two operations with the same id
		 * in the same handler are therefore equal, which the Hashtable keys in
		 * iOperationToFeedback rely on.
		 */
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((mID == null) ? 0 : mID.hashCode());
			return result;
		}

		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			final TGFS_TSWFTOperation other = (TGFS_TSWFTOperation)obj;
			if (!getOuterType().equals(other.getOuterType()))
			{
				return false;
			}
			if (mID == null)
			{
				if (other.mID != null)
				{
					return false;
				}
			}
			else
			{
				if (!mID.equals(other.mID))
				{
					return false;
				}
			}
			return true;
		}

		private WCWF_TWCWorkflowHandler getOuterType()
		{
			return WCWF_TWCWorkflowHandler.this;
		}
	}
	
	public class TGFS_TSWFTOutput extends WFE_TOutput
	{
		private String	mName		= "";
		private String	mId			= "";
		private int		mCount		= 1;
		private boolean mForceNoView = false;

		public TGFS_TSWFTOutput(String id, String name)
		{
			this(id, name, false);
		}

		/**
		 * Creating an output resets the shared status entries for its id to not viewable and
		 * supported, including those of an earlier output with the same id.
		 */
		public TGFS_TSWFTOutput(String id, String name, boolean forceNoView)
		{
			mName = name;
			mId = id;
			mForceNoView = forceNoView;
			iViewableDocStatusses.put(mId,false);
			iSupportedDocStatusses.put(mId,true);

		}

		public String getName()
		{
			return mName;
		}

		/**
		 * Asks the server when needed, then reports the cached viewable flag for this id.
		 */
		public boolean canBeViewed()
		{
			checkIfFileCanBeViewed();			
			return iViewableDocStatusses.get(mId).booleanValue();
		}
		
		/**
		 * Placeholder outputs built with forceNoView report unsupported without contacting the
		 * server.
		 */
		public boolean isSupported(){
			if (mForceNoView) return false;
			checkIfFileCanBeViewed();			
			return iSupportedDocStatusses.get(mId).booleanValue();
			
		}

		/**
		 * Queries GetDocViewableStatus.jsp only while the document is supported but not yet
		 * viewable. Once it reports viewable, later calls use the cache. On failure the cached
		 * flags stay as they were.
		 */
		private void checkIfFileCanBeViewed()
		{
			if (!mForceNoView && !iViewableDocStatusses.get(mId).booleanValue() && iSupportedDocStatusses.get(mId).booleanValue())
			{
				Hashtable params = new Hashtable();
				params.put("docversionid", mId);
				try
				{
					Document doc = iContext.getActions().getURLDocument("GetDocViewableStatus.jsp", params);
					iViewableDocStatusses.put(mId,doc.getRootElement().getChildText("doc_ready_to_view").equals("1"));
					iSupportedDocStatusses.put(mId,doc.getRootElement().getChildText("doc_supported").equals("1"));
				}
				catch (JDOMException ex)
				{
					ex.printStackTrace();
				}
				catch (WCWF_EException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		public String getID()
		{
			return mId;
		}

		/**
		 * mCount is never changed after construction, so every output counts as 1.
		 */
		@Override
		public int getCount()
		{
			return mCount;
		}	
	}
	///////////////////////////////////////////////////////
	//
	// WFE_IWFNodeFactory implementation
	//
	///////////////////////////////////////////////////////

	class WCWF_TNodeFactory implements WFE_IWFNodeFactory
	{
		/**
		 * Creates the feedback popup menu that every channel created by this factory, and by
		 * notifyWFNodeAdded, shares.
		 */
		public WCWF_TNodeFactory()
		{
			iFeedbackPopupMenu = new FeedbackPopupMenu();
		}

		
		private class FeedbackPopupMenu extends JPopupMenu {
			private static final long serialVersionUID = 1L;
			
			/**
			 * The menu is rebuilt for exactly one selected output. Any other selection returns
			 * before super.show, so no menu appears.
			 */
			public void show(Component invoker, int x, int y)
			{
				removeAll();
				Set<WFE_IOutput> selectedOutputs = getSelectedOutputs();
				if (selectedOutputs.size()!=1) return;
				final WFE_IOutput selectedOutput = selectedOutputs.iterator().next();
				final TGFS_TSWFTToken selectedToken = (TGFS_TSWFTToken)getOutputToken(selectedOutput);
				if (selectedOutput instanceof TGFS_TSWFTOutput){
					final TGFS_TSWFTOutput output=(TGFS_TSWFTOutput)selectedOutput;
					WFE_IPin pin= getTokenPin(selectedToken);
					output.isRejected();
				
					// Retry is offered on error output channels when editing is allowed and the
					// workflow is neither finished nor stopping.
					if (pin instanceof WFE_TOutputChannel
							&& ((WFE_TOutputChannel)pin).getType() == WFE_TChannel.Type.ERROR 
							&& iContext.getActions().sEdit && !wfIsFinished&&!wfIsStopping)
					{
						// Retry the failed token
						boolean canRelaunch=false;
						// Retry is enabled only when the failed token has exactly one
						// error-handler token and that token has none of its own. For example,
						// debugNodes T→[E] with no entry for E enables retry of E.
						Vector<String> futureTokens=getFutureTokens(selectedToken.getID());
						if (futureTokens!=null&&futureTokens.size()==1){
							Vector<String> futureTokens2=getFutureTokens(futureTokens.get(0));
							if(futureTokens2==null||futureTokens2.size()==0){
								canRelaunch=true;
							}
						}
							AbstractAction aa=new AbstractAction(){
								@Override
								public void actionPerformed(ActionEvent e) {
									System.out.println("Token to relaunch: "+futureTokens.get(0));
									// The request names the task, the error-handler token and the
									// retry type. The error reporter then refreshes the view or
									// reports the failure.
									Hashtable<String,Object> params=new Hashtable<>();
									params.put("taskid", iContext.getActions().sID);
									params.put("token", futureTokens.get(0));
									params.put("type", "retry");
									try {
										Document doc=iContext.getActions().getURLDocument("RelaunchWorkflow.jsp", params);
										String success=doc.getRootElement().getText();
										System.out.println("Succesfully relaunched: "+success);
										iErrorReporter.refresh();
									} catch (JDOMException e1) {
										iErrorReporter.reportException(e1);
										e1.printStackTrace();
									} catch (WCWF_EException e1) {
										iErrorReporter.reportException(e1);
										e1.printStackTrace();
									}									
									
								}					
							};
							aa.setEnabled(canRelaunch);
							aa.putValue(AbstractAction.NAME, Loc.translate("wfretry"));
							add(aa);
					}
					// Relaunch is offered on finished workflows without a master task when editing
					// is allowed. It restarts from the token's single previous token and opens the
					// new task's workflow page.
					if (pin instanceof WFE_TOutputChannel
							&& wfIsFinished&&iContext.getActions().sMasterTask.length()==0&& iContext.getActions().sEdit){
							AbstractAction relaunch=new AbstractAction(){
								@Override
								public void actionPerformed(ActionEvent e) {
									String[] previousIDs=selectedToken.getPreviousIDs();
									if (previousIDs.length==1){						
										String previous=previousIDs[0];
										System.out.println("Selected token: "+previous);
										Hashtable<String,Object> params=new Hashtable<>();
										params.put("taskid", iContext.getActions().sID);
										params.put("token", previous);
										params.put("type", "relaunch");
										try {
											Document doc=iContext.getActions().getURLDocument("RelaunchWorkflow.jsp", params);
											String newtaskid=doc.getRootElement().getText();
											System.out.println("Succesfully relaunched: "+newtaskid);
											Hashtable<String,Object> options=new Hashtable<>();
											options.put("projectID", iContext.getActions().sProjectID);
											options.put("curProjTaskID", newtaskid);
											options.put("menu_file", "projsearchresults");
											URL u=iContext.getActions().getURL("projdetailswctaskdetailsworkflow.jsp", options);
											iContext.getURLOpener().openURL(u, false);											
										} catch (JDOMException e1) {
											e1.printStackTrace();
										} catch (WCWF_EException e1) {
											e1.printStackTrace();
										}									
										
									}
								}					
							};
							relaunch.putValue(AbstractAction.NAME, "Relaunch");
							add(relaunch);
					}
					
					// View is listed for supported documents and enabled only once the server
					// reports the document ready to view.
					if (output.isSupported()){
						AbstractAction aa=new AbstractAction(){
							@Override
							public void actionPerformed(ActionEvent e) {
								System.out.print("YES< view the thing");
								Hashtable<String,Object> options = new Hashtable<>();
								options.put("docVerID",((TGFS_TSWFTOutput)selectedOutput).getID());
								URL u = iContext.getActions().getURL("viewdocument.jsp", options);
								
								iContext.getURLOpener().openURL(u, true);
							}						
						};
						aa.setEnabled(((TGFS_TSWFTOutput)selectedOutput).canBeViewed());
						aa.putValue(AbstractAction.NAME, "View");
						add(aa);
					}					
				}
				super.show(invoker, x, y);
			}
			
		}
		/**
		 * Returns the error-handler token ids recorded under this token id by addTokens, or null
		 * if there are none.
		 */
		private Vector<String> getFutureTokens(String tokenID) {
			 return debugNodes.get(tokenID);
		}

		/**
		 * Returns null for start-state nodes during import. wctask elements become task nodes,
		 * marked broken when their task type is not available. Other types are built from the
		 * registered application. Any exception is printed and the node built so far, possibly
		 * null, is returned.
		 */
		public WFE_TWFNode createWFNode(String nodeType, Element xmlNode, Element xmlResources, boolean forImport)
		{
			WFE_TWFNode retval=null;
			if (forImport&&"start-state".equals(nodeType))return null;
			try{
				// the node is a task decide what type of node it is.
				if (nodeType.equals("wctask")){
					Element tasktype=xmlNode.getChild("action").getChild("wctask_type");
					WCWF_TTaskTypeWrapper w=new WCWF_TTaskTypeWrapper(tasktype,false);
					WCWF_TTaskTypeViewWrapper task=iContext.getActions().getWrapper(w.getID());
					retval = createWCNode(null);
					if (task==null){
						retval.setBroken(true);
					}
				}
				else {
					if (iContext.getApplicationHandler().getApplication(nodeType)!=null)
						retval = createWFNode(iContext.getApplicationHandler().getApplication(nodeType));
				}
				// An end node named Ok takes the name and id of the first completion status of the
				// current task type.
				if (retval instanceof WFE_TEndOK){
					if (retval.getName().equalsIgnoreCase("Ok")){
						String id=xmlNode.getAttributeValue("name");
						id=id.substring(0, id.lastIndexOf("_"));
						WCWF_TTaskTypeStatusWrapper status=iContext.getActions().sCurrentTaskType.getStatusList().getCompletionStatusses().get(0);
						retval.setName(status.getName());
						retval.setID(status.getID());
					}
				}
			}
			catch(Throwable t){
				t.printStackTrace();
			}		

			return retval;
		}

		public void addNodeViaPopup(WCWF_ITaskProxy[] ticketProxies, Point dropLoc){
			addNodeViaPopup(ticketProxies, dropLoc, false);
		}
		/**
		 * Creates nodes for the proxies at the drop point, adds them to the workflow and selects
		 * exactly those nodes.
		 */
		public void addNodeViaPopup(WCWF_ITaskProxy[] ticketProxies, Point dropLoc, boolean convert){
			if (convert){
				dropLoc=convertViewToScene(dropLoc);
			}
			WFE_TWFNode[] wfNodes = createWFNodes(ticketProxies, dropLoc);
			addWFNodes(wfNodes);		
			setSelectedObjects(new HashSet<>(Arrays.asList(wfNodes)));
		}
		
		/**
		 * Returns null when the transfer does not carry task proxies, and an empty array when
		 * reading it fails.
		 */
		@Override
		public WFE_TWFNode[] createWFNodes(Transferable t, int dropAction, Point dropLoc)
		{
			WFE_TWFNode[] wfNodes=null;
			DataFlavor ticketProxyFlavor=new DataFlavor(WCWF_ITaskProxy.class,null);
			try{
				if (t.isDataFlavorSupported(ticketProxyFlavor)){
					System.out.println("Found the right Flavor");
					WCWF_ITaskProxy[] ticketProxies=(WCWF_ITaskProxy[])t.getTransferData(ticketProxyFlavor);
					wfNodes = createWFNodes(ticketProxies, dropLoc);
				}
			}
			catch(Throwable ex){
				ex.printStackTrace();
				wfNodes=new WFE_TWFNode[0];
			}
			return wfNodes;
		}
		
		/**
		 * Task-monitor proxies become task nodes; other proxies are looked up as applications by
		 * id. Any exception reports the error and discards the whole drop, for example when an
		 * error handler already exists.
		 */
		private WFE_TWFNode[] createWFNodes(WCWF_ITaskProxy[] ticketProxies, Point dropLoc){
			List<WFE_TWFNode> wfNodes = null;
			try
			{
				wfNodes = new ArrayList<>(ticketProxies.length);
				for (WCWF_ITaskProxy p : ticketProxies)
				{
					WFE_TWFNode wfNode = null;
					String fullTicName = p.getID();
					String nodeType = null;
					WCWF_TApplication app;
					if (p instanceof WCWF_TTicketMonitor.TaskProxy){
						// Task proxy....
						app=null;
					}
					else {
						// only one error handler is allowed per workflow
						if (fullTicName.equals("wfconstruct-errorhandler")){
							// Only one error handler is allowed per workflow: a second one throws
							// with the message key, which the catch below reports.
							for(WFE_INode node:WCWF_TWCWorkflowHandler.this.getNodes()){
								if (node instanceof WFE_TWFNode){
									WFE_TWFNode wfeNode=(WFE_TWFNode)node;
									if (wfeNode.getType().equals("wfconstruct-errorhandler")){
										throw new Exception("wferror.errorhandleralreadyexists");
									}
								}
							}
						}
						app = iContext.getApplicationHandler().getApplication(fullTicName);
					}
					if (app != null)
					{
						wfNode = createWFNode(app);
						nodeType = fullTicName;
					}
					else 			
					{
						wfNode = createWCNode(((WCWF_TTicketMonitor.TaskProxy)p).getTaskWrapper());
						
						nodeType = fullTicName;
					}
					if (wfNode != null)
					{
						wfNodes.add(wfNode);
						// Token markers and selectors keep duplicate names but get a paired tag.
						// Every other node gets a unique name.
						if (!"wfconstruct-tokenmarker".equals(nodeType) && !"wfconstruct-markedtokenselector".equals(nodeType))
						{
							wfNode.setName(getUniqueWFNodeName(wfNode.getName()));
						}
						else
						{
							ArrayList<WFE_TWFNode> marks = getWFNodes("wfconstruct-tokenmarker");
							ArrayList<WFE_TWFNode> selects = getWFNodes("wfconstruct-markedtokenselector");
							HashSet<String> markTags = new HashSet<>(marks.size());
							HashSet<String> selectTags = new HashSet<>(selects.size());
							for (WFE_TWFNode mark : marks)
							{
								markTags.add(mark.getTag());
							}
							for (WFE_TWFNode select : selects)
							{
								selectTags.add(select.getTag());
							}

							// A new marker takes the alphabetically first selector tag not yet
							// used by a marker. For example, markers {A} and selectors {A, B} give
							// B. With no free tag, a fresh numbered tag is generated.
							if ("wfconstruct-tokenmarker".equals(nodeType))
							{
								selectTags.removeAll(markTags);
								if (selectTags.size() > 0)
								{
									ArrayList<String> sorted = new ArrayList<>(selectTags);
									Collections.sort(sorted);
									wfNode.setTag(sorted.get(0));
								}
								else
								{
									wfNode.setTag(getUniqueTag(Loc.translate("wfedit.tag"), marks));
								}
							}
							else
							{
								markTags.removeAll(selectTags);
								if (markTags.size() > 0)
								{
									ArrayList<String> sorted = new ArrayList<>(markTags);
									Collections.sort(sorted);
									wfNode.setTag(sorted.get(0));
								}
								else
								{
									wfNode.setTag(getUniqueTag(Loc.translate("wfedit.tag"), selects));
								}
							}
						}
					}
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				if (iErrorReporter!=null) iErrorReporter.reportException(ex);
				wfNodes = new ArrayList<>(0);
			}
			if (wfNodes == null)
			{
				wfNodes = Collections.emptyList();
			}
			for (WFE_TWFNode n : wfNodes)
			{
				// Every node of one drop is placed 20 pixels up and left of the drop point, at the
				// same location.
				n.setPreferredLocation(new Point(dropLoc.x - 20, dropLoc.y - 20));
			}
			if (wfNodes.size() > 0)
			{
				setDirty(true);
			}
			return wfNodes.toArray(new WFE_TWFNode[wfNodes.size()]);
		}
		
		/**
		 * Loads the node class by name. Auto nodes, routes and error handlers use dedicated
		 * constructors; other classes need a public no-argument constructor. The common setup
		 * marks the node broken when its application is disabled.
		 */
		private WFE_TWFNode createWFNode(WCWF_TApplication app) throws Throwable{
			Class<?> cl=Class.forName(app.getWFNodeClassName());
			WFE_TWFNode retval=null;
			if (cl==WCWF_TWCAutoNode.class){
				retval = new WCWF_TDefaultAutoNode(iContext.getApplicationHandler().getAutoNode(app.getType()),iContext);
				((WCWF_TDefaultAutoNode)retval).setDescription(app.getDescription());
				((WCWF_TDefaultAutoNode)retval).setHelpTopic(app.getHelpTopic());
			}
			else if(cl==WCWF_TWCRoute.class){
				retval = new WCWF_TWCRoute(iContext);
				
			}
			else if (cl==WCWF_TErrorHandler.class){
				retval =new WCWF_TErrorHandler(iContext.getActions().sDebug);
			}
			else{
				retval = (WFE_TWFNode)cl.newInstance();
			}
			if (retval != null )
			{
				retval.setType(app.getType());
				retval.setIDBase(app.getType());
				retval.setImage(app.getIcon().getImage());
				retval.setToolTipText(app.getLocalizedName());
				retval.setName(app.getLocalizedName());
				retval.setBroken(!app.isEnabled());
				for (WFE_TOutputChannel oc : retval.getOutputChannels())
				{
					oc.setFeedbackPopupMenu(iFeedbackPopupMenu);
					oc.setFeedbackAction(new AbstractAction(){

						@Override
						public void actionPerformed(ActionEvent e) {
							System.out.println("Hello create WFNode");
							
						}
						
					});
				}
			}
			return retval;
		}
		/**
		 * Accepts a null wrapper, which createWFNode uses for XML loading; the name is then left
		 * as the node sets it.
		 */
		private WCWF_TWCTaskNode createWCNode(WCWF_TTaskTypeViewWrapper w){
			  WCWF_TWCTaskNode retval=new WCWF_TWCTaskNode(w,iContext);
			  if (w!=null)retval.setName(w.getTaskType().getName());
			  for (WFE_TOutputChannel oc : retval.getOutputChannels())
	            {
	                oc.setFeedbackPopupMenu(iFeedbackPopupMenu);
	            }
			return retval;
		}
		/**
		 * Centres the node in the view, except start nodes, which sit 50 pixels from the left, and
		 * end nodes, 50 pixels from the right. For example, a view at x 0 and width 800 with a
		 * 100-wide node gives x 350, 50 or 650.
		 */
		@Override
		public Point getDefaultPreferredLocation(String nodeType,
				Rectangle viewBounds, Rectangle nodeBounds)
		{
			System.out.println("VIEWBOUNDS: "+viewBounds.width+"x"+viewBounds.height);
			Point retval = new Point();
			retval.x = viewBounds.x + viewBounds.width / 2 - nodeBounds.width / 2;
			retval.y = viewBounds.y + viewBounds.height / 2 - nodeBounds.height / 2;
			if ("start-state".equals(nodeType))
			{
				retval.x = viewBounds.x + 50;
			}
			else if ("end-state".equals(nodeType))
			{
				retval.x = viewBounds.x + viewBounds.width - nodeBounds.width - 50;
			}
			return retval;
		}

		/**
		 * Builds an errorcontinue application node with an empty name. If anything fails, the
		 * error is printed and null is returned.
		 */
		@Override
		public WFE_TWFNode createImplicitEndError()
		{
			WFE_TWFNode retval=null;
			try{
				retval=createWFNode(iContext.getApplicationHandler().getApplication("errorcontinue"));
				retval.setName("");
			}
			catch(Throwable t){
				t.printStackTrace();
			}
			return retval;
		}

		/**
		 * Works on the same shared iType2WFNodes index as the handler's own getWFNodes, creating
		 * lists for unknown types in the same way.
		 */
		private ArrayList<WFE_TWFNode> getWFNodes(String type)
		{
			ArrayList<WFE_TWFNode> retval;
			if (iType2WFNodes.containsKey(type))
			{
				retval = iType2WFNodes.get(type);
			}
			else
			{
				retval = new ArrayList<>();
				iType2WFNodes.put(type, retval);
			}
			return retval;
		}


		/**
		 * Appends " - n" with the smallest n from 1 up that no given node uses. For example,
		 * existing tags "T - 1" and "T - 2" give "T - 3".
		 */
		private String getUniqueTag(String originalTag, ArrayList<WFE_TWFNode> tagables)
		{
			HashSet<String> tags = new HashSet<>(tagables.size());
			for (WFE_TWFNode n : tagables)
			{
				tags.add(n.getTag());
			}

			String tag = originalTag + " - " + 1;
			boolean unique = false;
			for (int i = 2; !unique; i++)
			{
				unique = !tags.contains(tag);
				if (!unique)
				{
					tag = originalTag + " - " + i;
				}
			}
			return tag;
		}
	}

}
