/*
 * Stand-in for the online CAG service that getCertExtInfo asks (getCertInfoOnLine), which can't be had here.
 * It listens where cagURL in alderel.properties points and answers a POST of form field
 * smsg = {"gextval": the certificate's id, "extoid": an OID} with [{"extval": value}] from its data file,
 * a line each of id, OID and value separated by tabs, or with [] when the file lacks them.
 */
package cag;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alderel.safeengine.CertIsRevoke;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CagServer {
	public static HttpServer start(String sDataFile) throws Exception {
		final Map mValues = new HashMap();
		for (String sLine : Files.readAllLines(Paths.get(sDataFile), StandardCharsets.UTF_8)) {
			String[] aFields = sLine.split("\t", 3);
			if (aFields.length == 3)
				mValues.put(aFields[0] + "\t" + aFields[1], aFields[2]);
		}
		URL oUrl = new URL(CertIsRevoke.getSetting("cagURL"));
		HttpServer oServer = HttpServer.create(new InetSocketAddress(oUrl.getHost(), oUrl.getPort()), 0);
		oServer.createContext(oUrl.getPath(), new HttpHandler() {
			public void handle(HttpExchange oExchange) throws IOException {
				JSONArray aResult = new JSONArray();
				String sBody = new String(oExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String sField : sBody.split("&")) {
					if (!sField.startsWith("smsg="))
						continue;
					JSONObject oMsg = JSONObject.fromObject(URLDecoder.decode(sField.substring(5), "UTF-8"));
					Object oValue = mValues.get(oMsg.getString("gextval") + "\t" + oMsg.getString("extoid"));
					if (oValue != null) {
						JSONObject oResult = new JSONObject();
						oResult.put("extval", oValue);
						aResult.add(oResult);
					}
				}
				byte[] bOut = aResult.toString().getBytes(StandardCharsets.UTF_8);
				oExchange.sendResponseHeaders(200, bOut.length);
				oExchange.getResponseBody().write(bOut);
				oExchange.close();
			}
		});
		oServer.start();
		return oServer;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/cag/cag.txt");
		System.out.println("CAG stand-in listening; Ctrl-C stops it.");
	}
}
