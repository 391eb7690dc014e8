/*
 * Stand-in for a homee cube's local API on port 7681: HTTP post /access_token (Basic auth with
 * the user "homee-user" and the SHA-512 of "secret") gives a token; WebSocket messages on
 * /connection?access_token=TOKEN: "GET:nodes" and "PUT:/nodes/N/attributes/A?target_value=V".
 * Nodes: a dimmable lamp, a plug and a temperature sensor; it keeps the attributes' values.
 */
package standin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeeHost extends SocketStandIn {

	private static final String TOKEN = "homee-token-1";
	private static final Pattern PUT = Pattern.compile("PUT:/nodes/(\\d+)/attributes/(\\d+)\\?target_value=([\\d.]+)");

	// node id, name, then attributes: id, type, value
	private final Object[][] mNodes = {
			{1, "Living%20lamp", new double[][]{{11, 1, 1}, {12, 2, 60}}},
			{2, "Coffee%20plug", new double[][]{{21, 1, 0}}},
			{3, "Bedroom", new double[][]{{31, 5, 19.5}}}};

	public HomeeHost(int port) {
		super(port, false);
	}

	@Override
	protected String http(String method, String path, Map<String, String> headers, String body) {
		if (!path.equals("/access_token") || !method.equals("POST"))
			return null;
		String auth = headers.get("authorization");
		try {
			String hash = String.format("%0128x", new BigInteger(1, MessageDigest.getInstance("SHA-512").digest("secret".getBytes("UTF-8"))));
			if (auth != null && new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8").equals("homee-user:" + hash))
				return "access_token=" + TOKEN + "&user_id=1&device_id=5&expires=315360000";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return "{\"errors\":[{\"status\":\"401\"}]}";
	}

	@Override
	protected String[] message(String path, String text) {
		if (!path.equals("/connection?access_token=" + TOKEN))
			return new String[0];
		Matcher m = PUT.matcher(text);
		if (m.matches())
			for (Object[] node : mNodes)
				for (double[] a : (double[][]) node[2])
					if (a[0] == Integer.parseInt(m.group(2)) && (Integer) node[0] == Integer.parseInt(m.group(1))) {
						a[2] = Double.parseDouble(m.group(3));
						return new String[]{"{\"attribute\":" + attribute((Integer) node[0], a) + "}"};
					}
		if (!text.equals("GET:nodes"))
			return new String[0];
		StringBuilder sb = new StringBuilder("{\"nodes\":[");
		for (Object[] node : mNodes) {
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(node[0]).append(",\"name\":\"")
					.append(node[1]).append("\",\"attributes\":[");
			double[][] attrs = (double[][]) node[2];
			for (int i = 0; i < attrs.length; i++)
				sb.append(i == 0 ? "" : ",").append(attribute((Integer) node[0], attrs[i]));
			sb.append("]}");
		}
		return new String[]{sb.append("]}").toString()};
	}

	private static String attribute(int node, double[] a) {
		return "{\"id\":" + (int) a[0] + ",\"node_id\":" + node + ",\"type\":" + (int) a[1] + ",\"current_value\":" + a[2]
				+ ",\"target_value\":" + a[2] + "}";
	}
}
