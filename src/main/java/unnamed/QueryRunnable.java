/*
 * Runs one SQL statement with its parameters through bfApp.exec and answers the Cordova callback
 * with the result, or with the exception's message on any failure.
 */
package unnamed;

import com.prilatia.brainfriend.mobile.android.BfAppPlugin;
import com.prilatia.brainfriend.mobile.android.bfApp;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Runs a page's query on the bf30 engine and hands its answer to the page's callback.
 */
public class QueryRunnable implements Runnable {

	private final String sql;
	private final JSONArray params;
	private final CallbackContext callbackContext;

	public QueryRunnable(BfAppPlugin plugin, String sql, JSONArray params, CallbackContext callbackContext) {
		this.sql = sql;
		this.params = params;
		this.callbackContext = callbackContext;
	}

	@Override
	public void run() {
		try {
			// The parameters reach exec as JSON text, such as [1,"a"].
			callbackContext.success(bfApp.exec(sql, params.toString()));
		} catch (Exception e) {
			// Because Exception is caught, unchecked errors also reach the page's error callback
			// instead of ending the thread.
			callbackContext.error(e.getMessage());
		}
	}
}
