// Stand-in of the pay server, JDK only: it answers orders at sdkconfig.json's pay_url.
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayServer {
	public static final AtomicLong orders = new AtomicLong();

	public static HttpServer start() throws IOException {
		Matcher url = Pattern.compile("\"pay_url\"\\s*:\\s*\"([^\"]+)\"").matcher(
				new Scanner(PayServer.class.getResourceAsStream("/sdkconfig.json"), "UTF-8").useDelimiter("\\A").next());
		url.find();
		URI uri = URI.create(url.group(1));
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Matcher appId = Pattern.compile("(^|&)partner_app_id=([^&]+)")
						.matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				String answer = "{\"result\":1,\"msg\":\"partner_app_id is missing\"}";
				if (appId.find()) {
					Map<String, String> data = new LinkedHashMap<String, String>();
					data.put("app_id", URLDecoder.decode(appId.group(2), "UTF-8"));
					data.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
					data.put("package", "Sign=WXPay");
					data.put("partner_id", System.getProperty("partner.id", "1900000109"));
					data.put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""));
					data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
					StringBuilder signed = new StringBuilder();
					StringBuilder json = new StringBuilder("{\"order_no\":\"" + System.currentTimeMillis() + orders.incrementAndGet() + "\"");
					for (Map.Entry<String, String> field : data.entrySet()) {
						signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
						json.append(",\"res_client_").append(field.getKey()).append("\":\"").append(field.getValue()).append('"');
					}
					signed.append("key=").append(System.getProperty("pay.key", "stand-in-key"));
					String sign = UUID.nameUUIDFromBytes(signed.toString().getBytes("UTF-8")).toString().replace("-", "");
					json.append(",\"res_client_sign\":\"").append(sign.toUpperCase()).append('"');
					answer = "{\"result\":0,\"msg\":\"ok\",\"data\":" + json + "}}";
				}
				byte[] body = answer.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start();
	}
}
