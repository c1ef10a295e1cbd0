/*
 * Checks the rules of route attributes: how a rule's output name follows its value, how rules come
 * to share one output, how a pattern rule matches, and how a project-attribute attribute swaps its
 * rule class with its type and keeps its settings through toXML and fromXML. Each test builds its
 * attributes fresh, so the tests share no state.
 */
package com.dorviza.wf.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.junit.Test;

public class WFR_TRouteAttributeTest {

	@Test
	public void outputsFollowTheRuleValueUntilRenamedAndRulesNamedAlikeShareOne() {
		WCWF_TRouteDocumentName names = new WCWF_TRouteDocumentName();
		WFR_TRouteStringRule proof = (WFR_TRouteStringRule) names.getRule(0);
		proof.setValue("proof");
		assertEquals("proof", proof.getOutputName());
		WFR_TRouteStringRule plate = (WFR_TRouteStringRule) names.addRule(1);
		plate.setValue("plate");
		assertEquals("plate", plate.getOutputName());
		// Two named outputs plus a third, which the final assertion shows outliving both named
		// rules.
		assertEquals(3, names.getOutputCount());

		// Renaming plate's output to proof gives the two rules one output ID, so the plate output
		// loses its last user and the count drops from 3 to 2.
		plate.setOutputName("proof");
		assertEquals(proof.getOutputID(), plate.getOutputID());
		assertEquals("the output no rule uses is gone", 2, names.getOutputCount());
		plate.setValue("plates");
		assertEquals("a renamed output keeps its name", "proof", plate.getOutputName());

		names.removeRule(2);
		// False, because the rule after index 1 is the last one, which has to keep its place.
		assertFalse("the unmatched rule stays last", names.moveRuleDown(1));
		assertEquals(3, names.getRulesCount());
		names.removeRule(1);
		names.removeRule(0);
		assertEquals("an output is dropped with the last rule using it", 1, names.getOutputCount());
	}

	@Test
	public void aCaseInsensitivePatternMatchesWithItsBracketClasses() {
		WFR_TRouteStringRule rule = (WFR_TRouteStringRule) new WCWF_TRouteDocumentName().getRule(0);
		rule.setOperator(WFR_TRouteStringRule.Operators.RS_MATCHES);
		rule.setValue("[a-z]+_\\d+\\.pdf");
		// The lower-case class matches Poster and PDF, so the match ignores case; Poster_AB fails
		// only on the digits required by \d.
		assertTrue(rule.valueComplies("Poster_12.PDF"));
		assertFalse(rule.valueComplies("Poster_AB.pdf"));
	}

	@Test
	public void projectAttributeRulesFollowTheAttributeTypeAndSurviveSaving() throws Exception {
		WCWF_TRouteProjectAttributeAttribute copies = new WCWF_TRouteProjectAttributeAttribute();
		copies.setType(WCWF_TRouteProjectAttributeAttribute.sTypeNumber);
		copies.setParameterKey("copies");
		assertTrue(copies.getRule(0) instanceof WFR_TRouteNumericRule);
		copies.setType(WCWF_TRouteProjectAttributeAttribute.sTypeDateTime);
		assertTrue(copies.getRule(0) instanceof WCWF_TRouteDateRule);
		((WCWF_TRouteDateRule) copies.getRule(0)).setValue1(1700000000L);
		copies.getRule(0).setOutputName("late");

		Element saved = new Element("resource");
		copies.toXML(saved);
		WCWF_TRouteProjectAttributeAttribute reopened = new WCWF_TRouteProjectAttributeAttribute();
		reopened.fromXML(saved);
		assertEquals("DATETIME", reopened.getType());
		assertEquals("copies", reopened.getParameterKey());
		assertEquals(1700000000L, ((WCWF_TRouteDateRule) reopened.getRule(0)).getValue1());
		assertEquals("late", reopened.getRule(0).getOutputName());
	}
}
