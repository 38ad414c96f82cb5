/*
 * Rule-action helpers that print the firing rule's name to standard output.
 */
package com.lanvirex.tnm.emotionApi.utility;

import org.drools.core.spi.KnowledgeHelper;

public class Utility {
	/**
	 * Prints the message first, then the rule name.
	 */
	public static void help(final KnowledgeHelper drools, final String message) {
		System.out.println(message);
		System.out.println("\nrule triggered: " + drools.getRule().getName());
	}

	public static void helper(final KnowledgeHelper drools) {
		System.out.println("\nrule triggered: " + drools.getRule().getName());
	}
}
