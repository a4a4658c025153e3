package se.dorletro.skansen.client;

import java.util.ArrayList;

/**
 * Result of a data task: the result list, the call state and an error message.
 * @param <T> the containing data model.
 */
public class ResponsePackage<T>
{
	private ArrayList<T> result;
	private CallState state;
	private String errorMessage;

	public ArrayList<T> getResult()
	{
		return result;
	}

	public void setResult(ArrayList<T> result)
	{
		this.result = result;
	}

	public CallState getState()
	{
		return state;
	}

	public void setState(CallState state)
	{
		this.state = state;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
}
