package com.melriro;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;

/**
 * Shows a chart page from the app assets. Public methods below are callable from that page's
 * JavaScript as reportHandler.
 */
public class ExpenseReportActivity extends Activity {
	protected static final String REPORT_INCOME_VS_EXPENSES = "file:///android_asset/reports/report_incomeAndExpenses.html";
	protected static final String REPORT_EXPENSES = "file:///android_asset/reports/report_expenses.html";
	
	public static final String REPORT_TYPE_KEY = "ReportType";
	public static final int REPORT_TYPE_INCOME_EXPENSE = 1;
	public static final int REPORT_TYPE_EXPENSES = 2;
		
	protected WebView mWebViewReport = null;
	
	protected String mCurrency = "";
	protected String mIncomeAmount = null;
	protected String mExpenseAmount = null;
	protected String[] mDescriptions = null;
	protected String[] mAmounts = null;
	protected String mTotalAmount = null;
	protected String mMonth = null;
	protected String mYear = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expense_report);
                
        mWebViewReport = (WebView)findViewById(R.id.webviewReport);
        mWebViewReport.getSettings().setJavaScriptEnabled(true);
        mWebViewReport.addJavascriptInterface(this, "reportHandler");
        
		// The extras must be present. A report type other than 1 or 2 loads no page.
		Bundle bundle = getIntent().getExtras();

		mCurrency = bundle.getString("currency");
		mMonth = bundle.getString("month");
		mYear = bundle.getString("year");
		
		int iReportType = bundle.getInt(REPORT_TYPE_KEY);
		
		// Income and expense report
		if(iReportType == REPORT_TYPE_INCOME_EXPENSE){
			mIncomeAmount = bundle.getString("incomeAmount");
			mExpenseAmount = bundle.getString("expenseAmount");
			
			mWebViewReport.loadUrl(REPORT_INCOME_VS_EXPENSES);
		}else if(iReportType == REPORT_TYPE_EXPENSES){
			mDescriptions = bundle.getStringArray("description");
			mAmounts = bundle.getStringArray("amount");
			mTotalAmount = bundle.getString("totalAmount");
			
			mWebViewReport.loadUrl(REPORT_EXPENSES);
		}
    }
    
    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
    	if (value == null)
    		return null;
    	// Backslashes are doubled first. Doing it after the quote replacement would double the
    	// backslash added before each quote and leave the quote unescaped. Line breaks would end
    	// the string. A null result is concatenated as the text "null".
    	return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    // The page calls the methods below on a background thread, and WebView is only to be used on
    // the UI thread.
    private void loadUrlOnUiThread(final String url) {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			mWebViewReport.loadUrl(url);
    		}
    	});
    }
    
    /*
     * Javascript Callable Methods
     ******************************/
	
	public void reportIncomeAndExpense(){
		String strCurrencyCode = Html.fromHtml(mCurrency).toString();
		// Chart data uses label=value pairs separated by ";".
		String strData = "Income (" +  strCurrencyCode + ")=" + mIncomeAmount + ";Expenses (" + strCurrencyCode + ")=" + mExpenseAmount;
		String strTitle = "Income and Expenses " + mMonth + " " + mYear;
		loadUrlOnUiThread("javascript:drawIncomeAndExpensesChart('barChartIncomeAndExpenses', '" + escapeJs(strData) + "', 'BarGreenMild;BarRedMild', 150, 300, '" +  escapeJs(strTitle) + "');");
	}
	
	/**
	 * Only valid for REPORT_TYPE_EXPENSES, which sets mDescriptions and mAmounts. mAmounts must be
	 * at least as long as mDescriptions.
	 */
	public void reportExpenses(){
		String strCurrencyCode = Html.fromHtml(mCurrency).toString();
		String strTitle = "Expenses " + mMonth + " " + mYear;
		
		StringBuffer strData = new StringBuffer();		
		for(int i=0; i<mDescriptions.length; i++){
			strData.append(mDescriptions[i]);
			strData.append("=");
			strData.append(mAmounts[i]);
			// For example, descriptions {"Food","Rent"} with amounts {"10","20"} give
			// "Food=10;Rent=20".
			if(i<mDescriptions.length-1)
				strData.append(";");
		}
		
		loadUrlOnUiThread("javascript: showTotalAmount('" + escapeJs(strCurrencyCode) + "','" + escapeJs(mTotalAmount) +"');drawExpensesByDescriptionChart('pieChart', 'pieChartLegendTable', '" + escapeJs(strData.toString()) + "', '" + escapeJs(strTitle) + "');");		
	}	
}
