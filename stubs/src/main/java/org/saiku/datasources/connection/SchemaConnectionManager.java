// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.datasources.connection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.dallerix.modeler.auth.FileService;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The cubes of the Mondrian schema files /etc/mondrian/{catalog}/schema.xml of the repository, with
 * the rows of each cube's InlineTable; there is no OLAP server and no database.
 */
public class SchemaConnectionManager implements IConnectionManager {

	private static final Logger LOG = LoggerFactory.getLogger(SchemaConnectionManager.class);

	private final Map<String, Map<String, CubeData>> catalogs = new HashMap<>();

	public synchronized void init() {
		catalogs.clear();
		FileService files = FileService.instance();
		for (RepositoryFile folder : files.getChildren("/etc/mondrian")) {
			try (InputStream in = files.fetchInputStream(folder.getPath() + "/schema.xml")) {
				if (in != null) {
					catalogs.put(folder.getName(), parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()));
				}
			} catch (Exception e) {
				LOG.error("cannot read the schema of catalog " + folder.getName(), e);
			}
		}
	}

	public synchronized CubeData getCube(String catalog, String cube) {
		return catalogs.getOrDefault(catalog, Map.of()).get(cube);
	}

	private static Map<String, CubeData> parse(Element schema) {
		Map<String, CubeData> cubes = new LinkedHashMap<>();
		for (Element cube : children(schema, "Cube")) {
			CubeData data = new CubeData(cube.getAttribute("name"));
			// Only Dimension elements declared inside the Cube are read, so a DimensionUsage that
			// points at a shared dimension of the schema, which Mondrian resolves, adds no levels
			// here; CalculatedMember elements of the cube are not read either.
			for (Element dimension : children(cube, "Dimension")) {
				for (Element hierarchy : children(dimension, "Hierarchy")) {
					String name = hierarchy.hasAttribute("name") ? hierarchy.getAttribute("name") : dimension.getAttribute("name");
					for (Element level : children(hierarchy, "Level")) {
						data.levels.add(new String[] { dimension.getAttribute("name"), name, level.getAttribute("name"),
								level.hasAttribute("column") ? level.getAttribute("column") : level.getAttribute("name") });
					}
				}
			}
			for (Element measure : children(cube, "Measure")) {
				data.measures.add(new String[] { measure.getAttribute("name"), measure.getAttribute("column"),
						measure.hasAttribute("aggregator") ? measure.getAttribute("aggregator") : "sum" });
			}
			// Mondrian takes a cube's fact data from its Table, View or InlineTable, but only
			// InlineTable rows are loaded here, so a cube backed by a database table ends up with
			// no rows.
			for (Element table : children(cube, "InlineTable")) {
				for (Element rows : children(table, "Rows")) {
					for (Element row : children(rows, "Row")) {
						Map<String, String> values = new HashMap<>();
						for (Element value : children(row, "Value")) {
							values.put(value.getAttribute("column"), value.getTextContent().trim());
						}
						data.rows.add(values);
					}
				}
			}
			cubes.put(data.name, data);
		}
		return cubes;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> children = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && tag.equals(child.getNodeName())) {
				children.add((Element) child);
			}
		}
		return children;
	}

	/**
	 * Levels are {dimension, hierarchy, level, column}, measures {name, column, aggregator}.
	 */
	public static class CubeData {

		public final String name;
		public final List<String[]> levels = new ArrayList<>();
		public final List<String[]> measures = new ArrayList<>();
		public final List<Map<String, String>> rows = new ArrayList<>();

		CubeData(String name) {
			this.name = name;
		}

		/**
		 * The level by its name or unique name ("[Region].[Region]"), within the hierarchy or
		 * dimension when one is named.
		 */
		public String[] level(String hierarchy, String level) {
			for (String[] candidate : levels) {
				if (candidate[2].equals(simple(level))
						&& (hierarchy == null || hierarchy.isEmpty() || candidate[1].equals(simple(hierarchy)) || candidate[0].equals(simple(hierarchy)))) {
					return candidate;
				}
			}
			throw new IllegalArgumentException("no level " + level + " in cube " + name);
		}

		public String[] measure(String measure) {
			for (String[] candidate : measures) {
				if (candidate[0].equals(simple(measure))) {
					return candidate;
				}
			}
			throw new IllegalArgumentException("no measure " + measure + " in cube " + name);
		}

		private static String simple(String name) {
			return name.replaceAll("^.*\\[([^\\]]*)\\]$", "$1");
		}
	}
}
