/*
 * Holds only string constants: element and attribute names, option keys, parameter type tags, key
 * prefixes and token names for the workflow-engine code. Within these files,
 * WFEngineParameterWrapper uses sParameter, sParameterName and sParameterValue as XML element
 * names, and the sParameterType values as type tags. Several constants share one value, so code
 * comparing strings can't tell those names apart. Every value is compared exactly, since the shown
 * code uses String.equals.
 */
package com.dorviza.webcenter.wfe.shared;

/**
 * Final with only static fields, so it works purely as a namespace and is never extended.
 */
public final class WFEngineConstants {

    public final static String sRoot = "Configuration";
    public final static String sHttpServlet = "HttpServlet";
    public final static String sPersistency = "Persistency";
    /**
     * Workflow submitters.
     */
    public final static String sWorkFlowSubmitterFactories = "WorkFlowSubmitterFactories";
    public final static String sWorkFlowSubmitterFactory = "WorkFlowSubmitterFactory";
    /**
     * Task Executers.
     */
    public final static String sTaskExecuterFactories = "TaskExecuterFactories";
    public final static String sTaskExecuterFactory = "TaskExecuterFactory";
    /**
     * sType and sOutputType both hold "type", and sName, sOutputName and sFileName all hold
     * "name", so each group matches the same element or attribute name.
     */
    public final static String sType = "type";
    public final static String sDefault = "default";
    public final static String sName = "name";
    public final static String sDescription = "description";
    public final static String sHelpTopic = "helptopic";
    public final static String sEnabled = "enabled";
    public final static String sVisible = "visible";
    /**
     * Same value as sTaskOutputs below, so either name matches the same "outputs" string.
     */
    public final static String sOutputs = "outputs";
    public final static String sOutput = "output";
    public final static String sOutputType = "type";
    public final static String sOutputName = "name";
    public final static String sParameters = "parameters";
    public final static String sParameter = "parameter";
    public final static String sClass = "class";
    public final static String sIcon = "icon";
    public final static String sCategory = "category";
    public final static String sMenus = "menus";
    public final static String sMenu = "menu";
    public final static String sWCTask = "wctask";
    public final static String sConfigInline = "config-inline";
    public final static String sProjectAttributes = "ProjectAttributes";
    public final static String sProjectAttribute = "ProjectAttribute";
    public final static String sEmailAttributes = "EmailAttributes";
    public final static String sEmailAttribute = "EmailAttribute";
    /**
     * used for URL resources
     */
    public final static String sURLAttributes = "URLAttributes";
    public final static String sURLAttribute = "URLAttribute";
    public final static String sTokenData = "tokendata";
    public final static String sTaskID = "taskid";
    public final static String sProjectID = "projectid";
    public final static String sSubTasks = "subtasks";
    public final static String sSubTask = "subtask";
    public final static String sFiles = "files";
    public final static String sFile = "file";
    public final static String sFileName = "name";
    /**
     * sFileID and sErrorID both hold "id", and sProjectStatusID and sWorkflowID both hold "ID";
     * the two pairs differ only in case, so equals treats them as different.
     */
    public final static String sFileID = "id";
    /* errors */
    public final static String sError = "error";
    public final static String sErrors = "errors";
    public final static String sErrorID = "id";
    public final static String sErrorMessage = "message";
    /**
     * sTaskStatus is the bare "status", distinct from sTaskOptionStatus, which carries the "task."
     * prefix.
     */
    public final static String sTaskStatus = "status";
    public final static String sTaskTrigger = "trigger";
    public final static String sTaskOutputs = "outputs";
    public final static String sTaskTimer = "timer";

    /*
     * for the default variables
     */
    public final static String sTaskOptionName = "task.name";
    public final static String sTaskOptionDescription = "task.description";
    /**
     * Unlike its neighbours this value has no "task." prefix, so the prefix test described above
     * doesn't match it.
     */
    public final static String sProcessed = "processed";
    public final static String sTaskOptionDuedateOption = "task.duedateoption";

    public final static String sTaskOptionDuedateFlexible = "task.duedateflexible";
    public final static String sTaskOptionDuedateFixed = "task.duedatefixed";

    public final static String sTaskOptionMinimumLeadDays = "task.minleaddays";
    public final static String sTaskOptionMinimumLeadTime = "task.minleadtime";

    public final static String sTaskOptionFlexibleLeadReference = "task.duedateflexiblereference";
    public final static String sTaskOptionFlexiblePercentage = "task.duedateflexiblepercentage";

    public final static String sTaskOptionLeadReference = "task.leadreference";
    public final static String sTaskOptionLeadPlanning = "task.leadplanning";
    /**
     * These two values both begin with the string in sTaskOptionLeadPlanning, so a startsWith test
     * on that key also matches them.
     */
    public final static String sTaskOptionLeadPlanningForwards = "task.leadplanningforwards";
    public final static String sTaskOptionLeadPlanningBackwards = "task.leadplanningbackwards";
    public final static String sTaskOptionLeadDays = "task.leaddays";
    public final static String sTaskOptionLeadTime = "task.leadtime";

    public final static String sTaskOptionStatus = "task.status";
    public final static String sTaskOptionFailIfExists = "task.failifexists";

    /**
     * For the task assignment.
     */
    public final static String sTaskOptionAssignee = "task.assignee";
    /**
     * Compared as plain strings, the letters after "task." sort these three in the order role,
     * group, user.
     */
    public final static String sTaskOptionTypeRole = "task.Atyperole";
    public final static String sTaskOptionTypeGroup = "task.Btypegroup";
    public final static String sTaskOptionTypeUser = "task.Ctypeuser";

    public final static String sTaskOptionUser = "task.user";
    public final static String sTaskOptionGroup = "task.group";
    public final static String sTaskOptionRole = "task.role";

    public final static String sTaskOptionInviteMembers = "task.invitemembers";

    /*
     * Output file options
     */
    public final static String sTaskOptionOutputFileMode = "task.outputfiles";
    /**
     * Each mode value is sTaskOptionOutputFileMode followed by a dot and a suffix, so a startsWith
     * test on the mode key also matches all three values.
     */
    public final static String sTaskOptionOutputFileModeAllFile = "task.outputfiles.allfiles";
    public final static String sTaskOptionOutputFileModeOnlyNewFiles = "task.outputfiles.newfiles";
    public final static String sTaskOptionOutputFileModeNoFiles = "task.outputfiles.nofiles";
    public final static String sTaskOptionOutputFileRegex = "task.fileregex";

    /*
     * Parameter 's.
     */
    public final static String sParameterName = "Name";
    public final static String sParameterValue = "Value";
    public final static String sParameterTypeString = "String";
    public final static String sParameterTypeReadOnlyString = "ReadOnlyString";
    public final static String sParameterTypeHTML = "HTML";
    public final static String sParameterTypeEmail = "EMAIL";
    /**
     * getType returns this tag for Integer values; setValue(String) parses with Integer.parseInt
     * under it, and toXML casts the value to Integer under it.
     */
    public final static String sParameterTypeInteger = "Number";
    /**
     * getType returns this tag for String[] values.
     */
    public final static String sParameterTypeEnum = "Enum";
    public final static String sParameterTypeSmartEnum = "SmartEnum";
    /**
     * The value is "Data"; getType returns this constant for Date values, so match against the
     * constant rather than a literal.
     */
    public final static String sParameterTypeDate = "Data";
    /**
     * Under this tag setValue(String) uses Boolean.parseBoolean, so any text other than "true", in
     * any case, becomes false.
     */
    public final static String sParameterTypeBoolean = "Boolean";
    /**
     * These three are lowercase, unlike most tags here, and equals is case-sensitive, so "Radio"
     * would not match.
     */
    public final static String sParameterTypeRadio = "radio";
    public final static String sParameterTypeSecret = "secret";
    public final static String sParameterTypeURL = "url";
    /**
     * Same value as sProjectStatus, so both names match the same "ProjectStatus" string.
     */
    public final static String sParameterTypeProjectStatus = "ProjectStatus";
    public final static String sParameterTypeWorkflowList = "WorkflowList";
    public final static String sParameterTypeTaskStatus = "TaskStatus";
    public final static String sParameterTypePM = "PM";
    public final static String sParameterTypeTaskUsersAndGroups = "UsersAndGroups";
    public final static String sParameterTypeTaskRoles = "Roles";
    public final static String sParameterTypeTaskGroups = "Groups";
    public final static String sParameterTypeTaskUsers = "Users";
    public final static String sParameterTypeTaskSpecName = "TaskSpecName";
    public final static String sParameterTypeTaskSpecValue = "TaskSpecValue";
    public final static String sParameterTypeProjectAttributeName = "ProjectAttrName";
    public final static String sParameterTypeProjectAttributeValue = "ProjectAttrValue";
    public final static String sParameterTypeAttribute = "Attribute";
    public final static String sParameterTypeMultiAttribute = "MultiAttribute";

    /*
     * The project status related strings.
     */
    public final static String sProjectStatuses = "ProjectStatuses";
    public final static String sProjectStatus = "ProjectStatus";
    public final static String sProjectStatusDisplayOrder = "DisplayOrder";
    public final static String sProjectStatusID = "ID";
    public final static String sProjectStatusName = "StatusName";
    public final static String sProjectStatusLocKey = "LocKey";
    public final static String sProjectStatusLocName = "LocName";
    /*
     * The Workflow/Server related strings.
     */
    public final static String sWorkflows = "Workflows";
    public final static String sWorkflow = "Workflow";
    public final static String sWorkflowID = "ID";
    /**
     * Same value as sParameterName, "Name".
     */
    public final static String sWorkflowName = "Name";
    public final static String sWorkflowUNC = "UNC";
    /*
     * The different prefixes.
     */
    public final static String sUserPrefix = "usr.";
    public final static String sGroupPrefix = "grp.";
    public final static String sRolesPrefix = "role.";

    public final static String sAttributePrefix = "att.";
    public final static String sDocAttributePrefix = "docatt.";

    public final static String sSpecPrefix = "spec.";
    public final static String sTaskStatusPrefix = "taskstatus.";
    public final static String sProjectStatusPrefix = "projectstatus.";
    public final static String sWorkflowConnectionPrefix = "workflowconnection.";
    public final static String sTaskTypePrefix = "tasktype.";
    /**
     * These three values carry no trailing dot, unlike the prefixes around them.
     */
    public final static String sInvProjectMgr = "invprojectmgr";
    public final static String sInvSalesPerson = "invsalesperson";
    public final static String sInvWorkflowMaster = "invprojectmaster";
    /*
     * Project related prefix.
     */
    public final static String sProjectPrefix = "proj.";
    public final static String sTaskPrefix = "task.";

    /*
     * token name constants.
     */
    public final static String sTNameFileName = "filename";
    public final static String sTNameFileType = "filetype";
    public final static String sTNameDocumentLink = "doclink";
    public final static String sTNameProjectLink = "projlink";
    public final static String sTNameTaskLink = "tasklink";
    public final static String sTNameUserFirstName = "userfirstname";
    public final static String sTNameUserFamilyName = "userfamilyname";
    public final static String sTNameIterator = "iterator";
    // the current date/time
    public final static String sTNameNow = "now";
    // task and project dates
    public final static String sTNameTaskDueDate = "tname.taskduedate";
    public final static String sTNameTaskStartDate = "tname.taskstartdate";
    public final static String sTNameProjectDueDate = "tname.projectduedate";

}
