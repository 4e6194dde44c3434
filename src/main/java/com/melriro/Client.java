/*
 * Wraps a SOAP 1.1 expense-ledger web service for an Android client. Each public method builds a
 * request object named after the operation in NAMESPACE, adds the stored username and password
 * plus its own parameters, and hands it to sendSOAPRequestHack. That helper calls sendSOAPRequest
 * up to twice until a non-null value comes back, and sendSOAPRequest posts the envelope to URL and
 * pulls one named property out of the response body. The public methods then turn that property
 * into a boolean or a Properties object, or return it as a raw SoapObject. No session state is
 * kept between calls, so the credentials travel with every request and no call order is required.
 */
package com.melriro;

import java.util.Properties;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class Client {

	/**
	 * Namespace given to every request object built below.
	 */
	public static final String NAMESPACE = "https://www.ledger-service.example/webservice/userService.wsdl";
	/** The real service by default; the system property melriro.service.url points it elsewhere. */
	public static final String URL = System.getProperty("melriro.service.url",
			"https://www.ledger-service.example/webservice/userServiceSOAP.php?wsdl");

	/**
	 * Operation names, used for the request element and, in most methods, as the SOAP action
	 * passed to the transport.
	 */
	public static final String METHOD_GET_USER_PROFILE = "getUserProfile";
	public static final String METHOD_NEW_EXPENSE = "newExpense";
	public static final String METHOD_UPDATE_EXPENSE = "updateExpense";
	public static final String METHOD_DELETE_EXPENSE = "deleteExpense";
	public static final String METHOD_LIST_EXPENSES_IN_MONTH = "listExpensesInMonth";
	public static final String METHOD_EXPENSES_GROUP_BY_DESCRIPTION = "listExpensesGroupByDescription";
	public static final String METHOD_INCOME_EXPENSE_AMOUNT = "getIncomeExpenseForGivenMonth";

	/**
	 * Names of the property read out of each response body by sendSOAPRequest; if that lookup
	 * fails, the result is null and the public methods treat it as no response.
	 */
	public static final String RESULT_GET_PROFILE = "profile";
	public static final String RESULT_NEW_EXPENSE = "newExpenseResult";
	public static final String RESULT_DELETE_EXPENSE = "deleteExpenseResult";
	public static final String RESULT_UPDATE_EXPENSE = "updateExpenseResult";
	public static final String RESULT_LIST_EXPENSES = "expenseList";
	public static final String RESULT_LIST_EXPENSES_ITEMS = "expenseRecords";
	public static final String RESULT_INCOME_EXPENSE = "incomeExpenseResult";
	public static final String RESULT_EXPENSES_GROUP_BY_DESCRIPTION = "expensesGroupByDescription";

	/**
	 * Property names under which the credentials go into every request.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";

	public static final String CURRENCY = "currency";
	public static final String DEFAULT_PAYMENT_METHOD = "defaultPaymentMethod";

	/**
	 * Property names for expense fields in new, update and delete requests.
	 */
	public static final String EXPENSE_ID = "expenseId";
	public static final String EXPENSE_DATE = "expenseDate";
	public static final String EXPENSE_DESCRIPTION = "expenseDescription";
	public static final String EXPENSE_AMOUNT = "expenseAmount";
	public static final String EXPENSE_PAYMENT_TYPE = "expensePaymentType";

	/**
	 * Boolean properties inside the write results that report whether the server applied the
	 * change.
	 */
	public static final String SUCCESS_NEW_EXPENSE = "newExpenseSuccess";
	public static final String SUCCESS_UPDATE_EXPENSE = "updateExpenseSuccess";
	public static final String SUCCESS_DELETE_EXPENSE = "deleteSuccess";

	/**
	 * Keys shared by requests (month, year), by the income/expense result and by the Properties
	 * built from it.
	 */
	public static final String EXPENSE_MONTH = "month";
	public static final String EXPENSE_YEAR = "year";
	public static final String INCOME_AMOUNT = "incomeAmount";

	public static final String AMOUNT = "amount";
	public static final String TOTAL_AMOUNT = "totalAmount";
	public static final String DESCRIPTION = "description";

	/**
	 * Credentials fixed at construction and added to every request; nothing in this class changes
	 * them afterwards.
	 */
	private String mStrUsername = null;
	private String mStrPassword = null;

	public Client(String username, String password) {
		mStrUsername = username;
		mStrPassword = password;
	}

	/**
	 * Returns the loginSuccess flag from the loginResult property, or false when both attempts
	 * produced no response.
	 */
	public boolean login() {
		boolean loginSuccess = false;

		SoapObject soRequest = new SoapObject(NAMESPACE, "login");

		soRequest.addProperty(USERNAME, mStrUsername);
		soRequest.addProperty(PASSWORD, mStrPassword);

		SoapObject soResponse = (SoapObject) sendSOAPRequestHack(
				"login", soRequest, "loginResult");
		if (soResponse != null) {
			loginSuccess = (Boolean) soResponse
					.getProperty("loginSuccess");
		}
		return loginSuccess;
	}

	/**
	 * Returns null when no response arrived after both attempts; otherwise returns a Properties
	 * holding exactly the currency and defaultPaymentMethod keys.
	 */
	public Properties getUserProfile() {

		SoapObject soRequest = new SoapObject(NAMESPACE, METHOD_GET_USER_PROFILE);

		soRequest.addProperty(USERNAME, mStrUsername);
		soRequest.addProperty(PASSWORD, mStrPassword);

		SoapObject soResponse = (SoapObject) sendSOAPRequestHack(
				METHOD_GET_USER_PROFILE, soRequest, RESULT_GET_PROFILE);

		Properties propProfile = null;
		if (soResponse == null) {
			propProfile = null;
		} else {
			propProfile = new Properties();
			// A missing value becomes an empty string because Properties, being a Hashtable,
			// rejects null values.
			String currency = "";
			String currencyRecd = (String) soResponse.getProperty(CURRENCY);
			if (currencyRecd != null) {
				currency = currencyRecd;
			}
			propProfile.setProperty(CURRENCY, currency);
			// A missing default payment method is replaced the same way.
			String defaultPaymentMethod = (String) soResponse.getProperty(DEFAULT_PAYMENT_METHOD);
			propProfile.setProperty(DEFAULT_PAYMENT_METHOD,
					defaultPaymentMethod == null ? "" : defaultPaymentMethod);
		}
		return propProfile;
	}

	/**
	 * Returns the newExpenseSuccess flag, or false when no response arrived; the date and payment
	 * method are sent as given.
	 */
	public boolean newExpense(String strDate, String strDescription,
			float fAmount, String strPaymentMethod) {
		boolean uploadSuccess = false;

		SoapObject soRequest = new SoapObject(NAMESPACE, METHOD_NEW_EXPENSE);

		soRequest.addProperty(USERNAME, mStrUsername);
		soRequest.addProperty(PASSWORD, mStrPassword);
		soRequest.addProperty(EXPENSE_DATE, strDate);
		soRequest.addProperty(EXPENSE_DESCRIPTION, strDescription);
		// The amount goes out as Float.toString text: 12.5f becomes "12.5", while values of ten
		// million or more use exponent form, so 1.0E7f becomes "1.0E7".
		soRequest.addProperty(EXPENSE_AMOUNT, "" + fAmount);
		soRequest.addProperty(EXPENSE_PAYMENT_TYPE, strPaymentMethod);

		SoapObject soResponse = (SoapObject) sendSOAPRequestHack(
				METHOD_NEW_EXPENSE, soRequest, RESULT_NEW_EXPENSE);
		if (soResponse != null) {
			uploadSuccess = (Boolean) soResponse
					.getProperty(SUCCESS_NEW_EXPENSE);
		}
		return uploadSuccess;
	}

	/**
	 * Builds the same request as newExpense plus the expenseId that picks the record to change,
	 * and returns updateExpenseSuccess, or false when no response arrived.
	 */
	public boolean updateExpense(String uuid, String strDate,
			String strDescription, float fAmount, String strPaymentMethod) {
		boolean uploadSuccess = false;

		SoapObject soRequest = new SoapObject(NAMESPACE, METHOD_UPDATE_EXPENSE);

		soRequest.addProperty(USERNAME, mStrUsername);
		soRequest.addProperty(PASSWORD, mStrPassword);
		soRequest.addProperty(EXPENSE_ID, uuid);
		soRequest.addProperty(EXPENSE_DATE, strDate);
		soRequest.addProperty(EXPENSE_DESCRIPTION, strDescription);
		soRequest.addProperty(EXPENSE_AMOUNT, "" + fAmount);
		soRequest.addProperty(EXPENSE_PAYMENT_TYPE, strPaymentMethod);

		SoapObject soResponse = (SoapObject) sendSOAPRequestHack(
				METHOD_UPDATE_EXPENSE, soRequest, RESULT_UPDATE_EXPENSE);
		if (soResponse != null) {
			uploadSuccess = (Boolean) soResponse.getProperty(SUCCESS_UPDATE_EXPENSE);
		}
		return uploadSuccess;
	}

	/**
	 * Sends the expense id with the credentials and returns the deleteSuccess flag from
	 * deleteExpenseResult, or false when no response arrived.
	 */
	public boolean deleteExpense(String expenseUUID) {
		boolean deleteSuccess = false;

		SoapObject soRequest = new SoapObject(NAMESPACE, METHOD_DELETE_EXPENSE);

		soRequest.addProperty(USERNAME, mStrUsername);
		soRequest.addProperty(PASSWORD, mStrPassword);
		soRequest.addProperty(EXPENSE_ID, expenseUUID);

		SoapObject soResponse = (SoapObject) sendSOAPRequestHack(
				"newExpense", soRequest, RESULT_DELETE_EXPENSE);
		if (soResponse != null) {
			deleteSuccess = (Boolean) soResponse
					.getProperty(SUCCESS_DELETE_EXPENSE);
		}
		return deleteSuccess;
	}

	/**
	 * Returns the raw expenseList object for the caller to walk, or null after two empty attempts;
	 * year and month are sent as integers exactly as given.
	 */
	public SoapObject listExpenses(int year, int month) {

		SoapObject soRequest = new SoapObject(NAMESPACE,
				METHOD_LIST_EXPENSES_IN_MONTH);

		soRequest.addProperty(USERNAME, mStrUsername);
		soRequest.addProperty(PASSWORD, mStrPassword);
		soRequest.addProperty(EXPENSE_YEAR, year);
		soRequest.addProperty(EXPENSE_MONTH, month);

		SoapObject soResponse = (SoapObject) sendSOAPRequestHack(
				METHOD_LIST_EXPENSES_IN_MONTH, soRequest,
				RESULT_LIST_EXPENSES);

		return soResponse;
	}

	public SoapObject getExpensesGroupByDescription(int year, int month) {

		SoapObject soRequest = new SoapObject(NAMESPACE,
				METHOD_EXPENSES_GROUP_BY_DESCRIPTION);

		soRequest.addProperty(USERNAME, mStrUsername);
		soRequest.addProperty(PASSWORD, mStrPassword);
		soRequest.addProperty(EXPENSE_YEAR, year);
		// The month is shifted up by one, so a zero-based month of 0 goes out as 1 and 11 goes out
		// as 12.
		soRequest.addProperty(EXPENSE_MONTH, month+1);

		SoapObject soResponse = (SoapObject) sendSOAPRequestHack(
				METHOD_EXPENSES_GROUP_BY_DESCRIPTION, soRequest,
				RESULT_EXPENSES_GROUP_BY_DESCRIPTION);

		return soResponse;
	}

	/**
	 * Applies the same month shift as getExpensesGroupByDescription and returns incomeAmount and
	 * expenseAmount as strings in a Properties, or null when no response arrived.
	 */
	public Properties getIncomeExpense(int year, int month) {

		SoapObject soRequest = new SoapObject(NAMESPACE,
				METHOD_INCOME_EXPENSE_AMOUNT);

		soRequest.addProperty(USERNAME, mStrUsername);
		soRequest.addProperty(PASSWORD, mStrPassword);
		soRequest.addProperty(EXPENSE_YEAR, year);
		soRequest.addProperty(EXPENSE_MONTH, month+1);

		SoapObject soResponse = (SoapObject) sendSOAPRequestHack(
				METHOD_INCOME_EXPENSE_AMOUNT, soRequest, RESULT_INCOME_EXPENSE);

		Properties propProfile = null;
		if (soResponse == null) {
			propProfile = null;
		} else {
			propProfile = new Properties();
			propProfile.setProperty(INCOME_AMOUNT,
					(String) soResponse.getProperty(INCOME_AMOUNT));
			propProfile.setProperty(EXPENSE_AMOUNT,
					(String) soResponse.getProperty(EXPENSE_AMOUNT));
		}
		return propProfile;
	}

	/**
	 * Sends the request, retrying once if no response was received.
	 */
	protected Object sendSOAPRequestHack(String strMethodName,
			SoapObject soRequest, String strResponseName) {
		Object soResponse = null;

		// Makes at most two calls: a non-null result from the first stops the loop, and a null
		// after the second is returned as is.
		int numAttempts = 2;
		int i = 0;
		while (soResponse == null && i < numAttempts) {
			soResponse = sendSOAPRequest(strMethodName, soRequest,
					strResponseName);
			i++;
		}
		return soResponse;
	}

	/**
	 * Each call builds a fresh envelope and transport, so no state carries over from one attempt
	 * to the next.
	 */
	protected Object sendSOAPRequest(String strMethodName,
			SoapObject soRequest, String strResponseName) {

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(soRequest);
		AndroidHttpTransport androidHttpTransport = new AndroidHttpTransport(
				URL);

		Object soResponse = null;
		try {
			// Any exception here, whether from the network, the server or the cast of the response
			// body, is swallowed and leaves soResponse null, which is what makes
			// sendSOAPRequestHack retry.
			androidHttpTransport.call(strMethodName, envelope);
			SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
			soResponse = resultsRequestSOAP
					.getProperty(strResponseName);
		} catch (Exception e) {
		}
		return soResponse;
	}

}
