/*
 * Callback for a consent choice; GDPRCheckActivity passes 0 for agree and 1 for disagree.
 */
package com.torneto.spiderinphone.gdpr;

public interface ConsentAnswerListener
{
	void onConsentAnswered(int answer);
}
