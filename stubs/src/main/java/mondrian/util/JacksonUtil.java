// Stand-in for the Mondrian OLAP engine's classes that the plugin calls; see the README.
package mondrian.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static <T> T readValue(String json, Class<T> type) throws IOException {
		return mapper.readValue(json, type);
	}
}
