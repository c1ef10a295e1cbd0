/*
 * Re-submits a workflow instance from a report by parsing the report document into tokens,
 * checking the requested relaunch token ids and replacing some of them with their parent's id,
 * then marking, advancing and saving the tokens that must run again under a fresh relaunch id.
 * Every setter must be called before Activate, which runs these steps in order: ParseReport, the
 * submitter's resubmit hook, the id table, VerifyWFTokens, then either a total relaunch or
 * ReLaunchAlgo1, and finally PersistRelevantTokens. The token list, the id table and the corrected
 * relaunch ids are instance state shared by the helpers, so most helpers work only after
 * VerifyWFTokens has filled iCRelaunchIds.
 */
package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

class WF_TWFReSubmitter {
    private static Logger sLogger = Logger.getLogger(WF_TWFReSubmitter.class);

    private WF_TWFReportHandler iWFReportHandler;

    private WF_TWFTokenHandler iWFTokenHandler;

    private WF_TConfigurator iConfigurator;

    private WF_TWFInstance iWF;
    private Document iReport;
    /**
     * Token ids requested by the caller; each one must exist in the report or VerifyWFTokens
     * throws.
     */
    private String[] iRelaunchIds;

    /**
     * Corrected relaunch ids, one per requested id at the same index: either the requested id
     * itself or its parent's id.
     */
    private String[] iCRelaunchIds;

    private ArrayList<WF_TWFToken> iTokensLst;
    /**
     * Same tokens as iTokensLst keyed by id; built after the submitter's hook has run, so it
     * reflects the list as that hook leaves it.
     */
    private Hashtable<String, WF_TWFToken> iRepTokens;

    void setWFReportHandler(WF_TWFReportHandler v) {
        iWFReportHandler = v;
    }

    void setWFTokenHandler(WF_TWFTokenHandler v) {
        iWFTokenHandler = v;
    }

    void setConfigurator(WF_TConfigurator v) {
        iConfigurator = v;
    }

    void setWF(WF_TWFInstance v) {
        iWF = v;
    }

    void setReport(Document v) {
        iReport = v;
    }

    void setRelaunchTokens(String[] v) {
        iRelaunchIds = v;
    }

    /**
     * Returns the corrected relaunch tokens in the order of iCRelaunchIds, whichever branch runs;
     * the tokens chosen by that branch are what gets saved.
     */
    ArrayList<WF_TWFToken> Activate() throws Exception {
        SetupWFTokens();
        WF_IWorkFlowSubmitter subm = iConfigurator.GetWorkFlowSubmitter(iWF
                .getSubmitType());
        subm.HandleReSubmitCondition(iTokensLst, iRelaunchIds);

        ArrayList<WF_TWFToken> tks2;
        iRepTokens = Lst2Table(iTokensLst);
        boolean totalRelaunch = VerifyWFTokens();
        // Total relaunch: only the corrected relaunch tokens are freed and saved, and the other
        // report tokens are left out of the saved set.
        if (totalRelaunch) {
            tks2 = new ArrayList<WF_TWFToken>(iCRelaunchIds.length + 1);
            for (int i = 0; i < iCRelaunchIds.length; i++) {
                WF_TWFToken rtk = iRepTokens.get(iCRelaunchIds[i]);
                MarkAsFree(rtk, null);
                tks2.add(rtk);
            }
        } else {
            tks2 = ReLaunchAlgo1();
        }

        ArrayList<WF_TWFToken> retval = new ArrayList<WF_TWFToken>(
                1 + iCRelaunchIds.length);
        for (int i = 0; i < iCRelaunchIds.length; i++)
            retval.add(iRepTokens.get(iCRelaunchIds[i]));

        if (tks2 != null && tks2.size() > 0)
            PersistRelevantTokens(tks2);
        return retval;
    }

    private void SetupWFTokens() throws Exception {
        iTokensLst = ParseReport(iReport);
        // The observer leaves its list null when it kept no token, and that case is raised as an
        // exception here.
        if (iTokensLst == null || iTokensLst.size() < 0) {
            throw new Exception("No tokens found in report.");
        }
    }

    /**
     * Fills iCRelaunchIds and reports whether any requested token's parent id is init. A token at
     * an input place keeps its id. Otherwise the parent must exist, and the id is replaced by the
     * parent's id unless the parent's PCE type is datacollector or andjoin. Example: requested t5
     * has parent t3 whose type is neither, so slot i gets t3.
     */
    private boolean VerifyWFTokens() throws Exception {
        boolean retval = false;
        iCRelaunchIds = new String[iRelaunchIds.length];
        for (int i = 0; i < iRelaunchIds.length; i++) {
            WF_TWFToken tk = iRepTokens.get(iRelaunchIds[i]);
            if (tk == null)
                throw new Exception("Token to relaunch not found:"
                        + iRelaunchIds[i]);

            if (WF_TWFInstance.TPlace.IsInputPlace(tk.getPlaceID()))
                iCRelaunchIds[i] = iRelaunchIds[i];
            else {
                String parId = tk.getParentID();
                // A token whose parent id is the literal init restarts the whole instance, so
                // Activate takes the total relaunch path.
                if ("init".equals(parId)) {
                    iCRelaunchIds[i] = iRelaunchIds[i];
                    retval = true; // all tokens reset.
                } else {
                    WF_TWFToken parTk = (parId != null) ? iRepTokens
                            .get(parId) : null;
                    if (parTk == null)
                        throw new Exception("Token(Parent) to relaunch not found:"
                                + parId);
                    String pceTyp = parTk.getPCEType();
                    // A parent that collects tokens cannot simply be replayed, so the child itself
                    // stays the relaunch point.
                    if (("datacollector".equals(pceTyp))
                            || ("andjoin".equals(pceTyp))) {
                        iCRelaunchIds[i] = iRelaunchIds[i];
                    } else
                        iCRelaunchIds[i] = parId;
                }
            }
        }
        return retval;
    }

    private void PersistRelevantTokens(ArrayList<WF_TWFToken> tks2) throws Exception {
        // One relaunch id is fetched per call and shared by every token saved in this batch.
        String rlId = iWFTokenHandler.getNextRelaunchID();
        Iterator<WF_TWFToken> it = tks2.iterator();
        while (it.hasNext()) {
            WF_TWFToken tk = it.next();
            // Tokens that are not themselves relaunched are flagged as imported before their ids
            // are adapted to the relaunch id.
            if (!IsRelaunchToken(tk.getID())) {
                tk.setFlag(WF_TWFToken.sFlagImport);
            }
            tk.AdaptIDs(rlId);
            iWFTokenHandler.SaveToken(tk);
        }
    }

    private ArrayList<WF_TWFToken> ParseReport(Document doc) {
        WF_TWFReportHandler.TConsumer parser = iWFReportHandler.GetReportConsumer(iWF);
        TObs1 obs = new TObs1(iWF);
        parser.Consume(doc, obs);
        return obs.getCollected();
    }

    /**
     * Observer that keeps each token passed to update, skipping tokens at the net's external
     * end-stop places; its list stays null until the first token is kept.
     */
    private static class TObs1 implements Observer {
        private WF_TWFInstance iWF;
        private ArrayList<WF_TWFToken> iCollect;

        TObs1(WF_TWFInstance wf) {
            iWF = wf;
        }

        ArrayList<WF_TWFToken> getCollected() {
            return iCollect;
        }

        @Override
        public void update(Observable src, Object o) {
            WF_TWFToken tk = (WF_TWFToken) o;
            if (!iWF.iNet.IsExternalEndStopPlace(tk.getPlaceID())) {
                if (iCollect == null)
                    iCollect = new ArrayList<WF_TWFToken>(20);
                iCollect.add(tk);
            }
        }
    }

    /**
     * Chooses which tokens are saved when the whole instance is not restarted. Places reachable
     * from the relaunch tokens mark tokens that lie downstream. Those are dropped unless they
     * belong to another fork-join leg, and their parents are freed toward them. Tokens beside a
     * relaunch token and the children of kept and-join tokens are then advanced by ForwardTokens.
     */
    private ArrayList<WF_TWFToken> ReLaunchAlgo1() throws Exception {
        ArrayList<WF_TWFToken> retval = null;
        ArrayList<String> reachablePlaces;
        WF_TWFToken tk = null;
        reachablePlaces = new ArrayList<String>(40);
        for (int i = 0; i < iCRelaunchIds.length; i++) {
            tk = iRepTokens.get(iCRelaunchIds[i]);
            if (tk == null) {
                throw new Exception("Token to be relaunched not found:"
                        + iCRelaunchIds[i]);
            }
            // Reachable places from all relaunch tokens are collected into one shared list.
            iWF.iNet.CalculateReachablePlacesFrom(reachablePlaces, tk
                    .getPlaceID(), true);
        }
        // Removing the relaunch places keeps tokens that sit next to a relaunch token from
        // counting as downstream; CollectTokensInPlace handles those further on.
        for (int i = 0; i < iCRelaunchIds.length; i++) {
            tk = iRepTokens.get(iCRelaunchIds[i]);
            reachablePlaces.remove(tk.getPlaceID());
        }

        String allTags = CalcAllTags(iTokensLst);

        retval = new ArrayList<WF_TWFToken>(iTokensLst.size() + 1);
        ArrayList<WF_TWFToken> fjolIntTks = null;
        Iterator<WF_TWFToken> it = iTokensLst.iterator();
        while (it.hasNext()) {
            tk = it.next();
            boolean isRelaunch = IsRelaunchToken(tk.getID());
            if (isRelaunch) { // part of collection
                MarkAsFree(tk, null);
            } else {
                boolean isReachable = reachablePlaces.contains(tk.getPlaceID());

                // A token at an intern place counts as reachable when the input place found
                // through that intern place is reachable.
                if (!isReachable
                        && WF_TWFInstance.TPlace.IsInternPlace(tk.getPlaceID())) {
                    WF_TWFInstance.TPlace pl1 = iWF.iNet
                            .FindInpPlaceViaInternPlace(tk.getPlaceID());
                    if (pl1 != null)
                        isReachable = reachablePlaces.contains(pl1.getID());
                    // Only and-joins are tested: a collected parent token whose tag is not among
                    // the relaunch tags belongs to a leg that is not relaunched.
                    if (isReachable && allTags != null && pl1 != null) {
                        // test alleen andjoins.
                        WF_TWFProcessControlElement pce = pl1.getPCE();
                        if (pce instanceof WF_TAndJoin) {
                            Vector<String> collectedIds = ((WF_TAndJoin) pce)
                                    .getCollectedIds(tk);
                            if (collectedIds != null) {
                                // is there a collected parent token witch
                                // does not belong to the relaunchtokens??
                                boolean otherTag = false;
                                Iterator<String> it7 = collectedIds.iterator();
                                while (!otherTag && it7.hasNext()) {
                                    WF_TWFToken tk7 = iRepTokens
                                            .get(it7.next());
                                    if (tk7 != null && tk7.getTag() != null) {
                                        if (allTags.indexOf(tk7.getTag()) < 0)
                                            otherTag = true;
                                    }
                                }
                                // The token stays unchanged in the result and is remembered, so
                                // its children are forwarded in a second pass.
                                if (otherTag) {
                                    retval.add(tk);
                                    if (fjolIntTks == null)
                                        fjolIntTks = new ArrayList<WF_TWFToken>(20);
                                    fjolIntTks.add(tk);
                                    continue;
                                }
                            }
                        }
                    }
                }
                if (isReachable) {
                    boolean inOutputCond = false;
                    WF_TWFInstance.TPlace pl7 = iWF.iNet.FindPlace(tk.getPlaceID());
                    if (pl7 != null) {
                        WF_TWFProcessControlElement oc = pl7.getPCE();
                        if (oc != null && oc instanceof WF_TWFOutputCond)
                            inOutputCond = true;
                    }

                    if (!inOutputCond) {
                        // The parent lookup applies only to reachable tokens outside an output
                        // condition.
                        WF_TWFToken parTk = iRepTokens.get(tk
                                .getParentID());
                        if (parTk != null) {
                            // is parTk an ancester of a relaunch token???
                            boolean isAnc = false;
                            int i = 0;
                            while (!isAnc
                                    && i < iCRelaunchIds.length) {
                                isAnc = IsAncestorOf(parTk.getID(),
                                        iCRelaunchIds[i]);
                                i++;
                            }
                            // A parent on the ancestry of a relaunch token is rerun through that
                            // relaunch, so this token is dropped from the result.
                            if (isAnc)
                                continue;

                            // A parent on the same leg is freed, and its next PCE is set to the
                            // auto transition leading to this token's place.
                            boolean tfol = IsTokenFromOtherForkJoinLeg(parTk);
                            if (!tfol)
                                MarkAsFree(parTk, tk.getPlaceID());
                        }
                        // A downstream token on the relaunched leg is dropped, and only a token
                        // from another fork-join leg is kept.
                        if (!IsTokenFromOtherForkJoinLeg(tk))
                            continue;
                    }
                }
            }
            // Reached by relaunch tokens, unreachable tokens, tokens in an output condition and
            // tokens from other fork-join legs.
            retval.add(tk); // relaunch
        }

        ArrayList collect1 = new ArrayList(iTokensLst.size());

        for (int i = 0; i < iCRelaunchIds.length; i++) {
            tk = iRepTokens.get(iCRelaunchIds[i]);
            WF_TWFInstance.TPlace pl = iWF.iNet.FindPlace(tk.getPlaceID());
            if (pl != null) {
                WF_TWFProcessControlElement pce = pl.getPCE();
                if (pce != null) {
                    // Tokens sharing a place with a relaunch token are forwarded only when that
                    // place's element does not collect tokens.
                    if (!pce.isCollecting())
                        CollectTokensInPlace(collect1, iTokensLst, tk
                                .getPlaceID(), iCRelaunchIds);
                }
            }
        }

        ForwardTokens(retval, collect1, 0, allTags);

        // Second pass: the kept and-join tokens leave their place (state C) and their children are
        // forwarded with checkCollecting 1, so the first round does not stop at collecting
        // elements.
        if (fjolIntTks != null) {
            collect1.clear();
            Iterator<WF_TWFToken> it8 = fjolIntTks.iterator();
            while (it8.hasNext()) {
                WF_TWFToken tk8 = it8.next();
                tk8.setState_("C");
                ArrayList chTks = FindChildren(tk8.getID(), iTokensLst);
                if (chTks != null)
                    collect1.addAll(chTks);
            }
            ForwardTokens(retval, collect1, 1, allTags);
        }
        return retval;
    }

    /**
     * Repeats AdvanceTokens on each round's children until a round returns null or empty,
     * decrementing checkCollecting per round. Example: starting at 1, round one ignores collecting
     * and round two checks it. Every token touched is then added to retval once.
     */
    private void ForwardTokens(ArrayList retval, ArrayList collect1,
            int checkCollecting, String allTags) {
        ArrayList collect2;
        ArrayList newOnes;
        if (collect1.size() > 0) {
            collect2 = new ArrayList(iTokensLst.size());
            while (collect1 != null && collect1.size() > 0) {
                newOnes = AdvanceTokens(collect2, collect1, checkCollecting,
                        iTokensLst, allTags);
                collect1 = newOnes;
                checkCollecting--;
            }
            if (collect2.size() > 0) {
                Iterator it = collect2.iterator();
                while (it.hasNext()) {
                    WF_TWFToken tk = (WF_TWFToken) it.next();
                    if (!retval.contains(tk))
                        retval.add(tk);
                }
            }
        }
    }

    /**
     * Joins the non-null tags of the corrected relaunch tokens with semicolons, in id order; tags
     * A, null, B give A;B, and no tags give null.
     */
    private String CalcAllTags(ArrayList tks) {
        String retval = null;
        for (int i = 0; i < iCRelaunchIds.length; i++) {
            WF_TWFToken tk = iRepTokens.get(iCRelaunchIds[i]);
            String tag = tk.getTag();
            if (tag != null) {
                if (retval == null)
                    retval = tag;
                else
                    retval += ";" + tag;
            }
        }

        return retval;
    }

    /**
     * True when the token has a non-empty tag that differs from the tag of at least one relaunch
     * token. Example: tag L1 against relaunch tags L1 and L2 gives true, while L1 against L1 alone
     * gives false.
     */
    private boolean IsTokenFromOtherForkJoinLeg(WF_TWFToken tk) {
        boolean retval = false;
        String tg = tk.getTag();
        if (tg != null && tg.length() > 0) {
            int j = 0;
            while (!retval
                    && j < iCRelaunchIds.length) {
                WF_TWFToken tok = iRepTokens.get(iCRelaunchIds[j]);
                if (!tg.equals(tok.getTag()))
                    retval = true;
                j++;
            }
        }
        return retval;
    }

    private static boolean contains(String[] lst, String id) {
        if (lst != null && id != null) {
            for (int i = 0; i < lst.length; i++) {
                if (id.equals(lst[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves each token out of its place (state C) and its children into theirs (state F),
     * recording all of them in collect2, and returns the children for the next round, or null if
     * none. Relaunch tokens, tokens without a place and tokens without an element are skipped.
     */
    private ArrayList AdvanceTokens(ArrayList collect2, ArrayList collect1,
            int checkCollecting, ArrayList tks, String allTags) {
        ArrayList retval = null;
        Iterator it = collect1.iterator();
        while (it.hasNext()) {
            WF_TWFToken tk = (WF_TWFToken) it.next();
            if (contains(iCRelaunchIds, tk.getID())) {
                continue;
            }
            WF_TWFInstance.TPlace pl = iWF.iNet.FindPlace(tk.getPlaceID());
            if (pl == null) {
                continue;
            }
            WF_TWFProcessControlElement pce = pl.getPCE();
            if (pce == null) {
                continue;
            }
            // A positive checkCollecting makes every element count as non-collecting for this
            // round.
            boolean isCollecting = (checkCollecting <= 0) ? pce.isCollecting() : false;
            if (isCollecting) {
                String tag = tk.getTag();
                if (tag != null && allTags != null) {
                    // This is a substring test on the joined tags, so a tag contained inside a
                    // relaunch tag also counts as present; a tag not present releases the token
                    // from the collecting element.
                    int idx = allTags.indexOf(tag);
                    if (idx < 0) {
                        isCollecting = false;
                    }
                }
            }
            // level == 0 --> cond check collecting.
            if (!isCollecting) {
                tk.setState_("C"); // komt uit place
                if (!collect2.contains(tk))
                    collect2.add(tk);
                ArrayList children = FindChildren(tk.getID(), tks);
                if (children != null && children.size() > 0) {
                    Iterator it2 = children.iterator();
                    while (it2.hasNext()) {
                        tk = (WF_TWFToken) it2.next();
                        tk.setState_("F");
                        if (!collect2.contains(tk))
                            collect2.add(tk); // komt in place
                        if (retval == null)
                            retval = new ArrayList(tks.size());
                        if (!retval.contains(tk)) {
                            retval.add(tk);
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Returns the first child in list order, or null when the id has no child.
     */
    private WF_TWFToken FindTokenByParent(String id) {
        ArrayList rt = FindChildren(id, iTokensLst);
        return (rt != null) ? (WF_TWFToken) rt.get(0) : null;
    }

    /**
     * Adds each token located at placeID whose id is not in ign, skipping tokens already in
     * collect.
     */
    private static void CollectTokensInPlace(ArrayList collect, ArrayList tks,
            String placeID, String[] ign) {
        Iterator it = tks.iterator();
        while (it.hasNext()) {
            WF_TWFToken tk = (WF_TWFToken) it.next();
            if (placeID.equals(tk.getPlaceID())) {
                boolean fnd = false;
                int i = 0;
                while (!fnd
                        && i < ign.length) {
                    fnd = ign[i].equals(tk.getID());
                    i++;
                }
                if (!fnd) {
                    if (!collect.contains(tk))
                        collect.add(tk);
                }
            }
        }
    }

    /**
     * Returns the tokens whose parent id equals id, or null rather than an empty list when there
     * are none; id must not be null.
     */
    private static ArrayList FindChildren(String id, ArrayList tks) {
        ArrayList retval = null;
        Iterator it = tks.iterator();
        while (it.hasNext()) {
            WF_TWFToken tk = (WF_TWFToken) it.next();
            if (id.equals(tk.getParentID())) {
                if (retval == null)
                    retval = new ArrayList(tks.size());
                retval.add(tk);
            }
        }
        return retval;
    }

    /**
     * A later token with the same id replaces an earlier one, and Hashtable rejects a null id with
     * a NullPointerException.
     */
    private static Hashtable<String, WF_TWFToken> Lst2Table(ArrayList tks) {
        Hashtable<String, WF_TWFToken> retval = new Hashtable<String, WF_TWFToken>(10);
        Iterator it = tks.iterator();
        while (it.hasNext()) {
            WF_TWFToken tk = (WF_TWFToken) it.next();
            retval.put(tk.getID(), tk);
        }
        return retval;
    }

    /**
     * Sets the state to F; when placeId is given and an auto transition leads from the token's
     * place to placeId, that transition becomes the token's next PCE.
     */
    private void MarkAsFree(WF_TWFToken tk, String placeId) {
        tk.setState_("F");
        if (placeId != null) {
            WF_TAutoTransition at = iWF.iNet.FindAutoTransitionBetweenPlaces(tk
                    .getPlaceID(), placeId);
            if (at != null)
                tk.setNxtPCEID(at.getID());
        }
    }

    /**
     * Linear search of the corrected ids, not the requested ones; id must not be null.
     */
    private boolean IsRelaunchToken(String id) {
        boolean retval = false;
        int i = 0;
        while (!retval
                && i < iCRelaunchIds.length) {
            retval = id.equals(iCRelaunchIds[i]);
            i++;
        }
        return retval;
    }

    /**
     * True when parId equals id or lies on id's parent chain, walked recursively through the id
     * table. A token with an empty or null parent stops the walk unless its data producer type is
     * joiner, in which case each joined id is walked too.
     */
    private boolean IsAncestorOf(String parId, String id) {
        boolean retval = false;
        retval = id.equals(parId);
        if (!retval) {
            WF_TWFToken tk = iRepTokens.get(id);
            if (tk != null) {
                String pid = tk.getParentID();
                if ("".equals(pid) || pid == null) {
                    // may be joiner?
                    WF_TWFTokenData tkData = tk.getData();
                    if ("joiner".equals(tkData.getProducerType())) {
                        // For joiner data, the payload is taken to be the collection of joined
                        // token ids.
                        Collection<String> tkIds = (Collection<String>) tkData.getData();
                        Iterator<String> it = tkIds.iterator();
                        while (!retval && it.hasNext()) {
                            pid = it.next();
                            if (pid != null)
                                retval = IsAncestorOf(parId, pid);
                        }
                    }
                } else
                    retval = IsAncestorOf(parId, pid);
            }
        }
        return retval;
    }

}
