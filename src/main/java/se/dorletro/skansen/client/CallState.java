/*
 * Lists the two outcomes of a call: error or success.
 */
package se.dorletro.skansen.client;

public enum CallState
{
	ERROR, SUCCESS
}
