/*
 * Sends the given name/value pairs as a UTF-8 form-encoded POST body to a URL and returns the
 * whole response body decoded as UTF-8, using HttpURLConnection; the connection is disconnected on
 * every path out, including a thrown exception.
 */
package co.dalrevio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Posts form parameters to a URL and returns the response body.
 */
public class CustomHttpClient {
	public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws Exception {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : postParameters) {
			// The '&' goes only between pairs, so an empty list posts an empty body; pairs (a,
			// "1") and (b, "x y") give "a=1&b=x+y".
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			// Must be set before getOutputStream, which otherwise refuses to give a stream for
			// writing.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read may fill less than the buffer, so only the first n bytes are copied each time;
			// -1 marks the end of the stream.
			for (int n; (n = in.read(buffer)) != -1;) body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
