// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.service.olap;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.olap4j.impl.ArrayNamedListImpl;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.metadata.NamedList;
import org.saiku.datasources.connection.SchemaConnectionManager;
import org.saiku.datasources.connection.SchemaConnectionManager.CubeData;
import org.saiku.olap.dto.SaikuCube;

/**
 * Answers olap4j metadata for the cubes of the connection manager: the elements are dynamic
 * proxies that answer their name, unique name, caption and children, and refuse other calls.
 */
public class OlapDiscoverService {

	private SchemaConnectionManager connectionManager;

	public void setConnectionManager(SchemaConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void refreshAllConnections() {
		connectionManager.init();
	}

	public Cube getNativeCube(SaikuCube cube) throws Exception {
		CubeData data = connectionManager.getCube(cube.getCatalog(), cube.getName());
		if (data == null) {
			throw new Exception("Cannot find cube " + cube.getName() + " in catalog " + cube.getCatalog());
		}
		Map<String, Map<String, List<Level>>> dimensions = new LinkedHashMap<>();
		for (String[] level : data.levels) {
			dimensions.computeIfAbsent(level[0], d -> new LinkedHashMap<>()).computeIfAbsent(level[1], h -> new ArrayList<>())
					.add(element(Level.class, level[2], "[" + level[1] + "].[" + level[2] + "]", new HashMap<>()));
		}
		List<Dimension> dimensionList = new ArrayList<>();
		List<Hierarchy> hierarchyList = new ArrayList<>();
		dimensions.forEach((dimension, hierarchies) -> {
			List<Hierarchy> own = new ArrayList<>();
			hierarchies.forEach((hierarchy, levels) -> own.add(element(Hierarchy.class, hierarchy, "[" + hierarchy + "]", values("getLevels", list(levels)))));
			hierarchyList.addAll(own);
			dimensionList.add(element(Dimension.class, dimension, "[" + dimension + "]", values("getHierarchies", list(own))));
		});
		List<Measure> measures = new ArrayList<>();
		for (String[] measure : data.measures) {
			Measure.Aggregator aggregator;
			try {
				aggregator = Measure.Aggregator.valueOf(measure[2].toUpperCase());
			} catch (IllegalArgumentException e) {
				aggregator = Measure.Aggregator.UNKNOWN;
			}
			measures.add(element(Measure.class, measure[0], "[Measures].[" + measure[0] + "]", values("getAggregator", aggregator)));
		}
		Map<String, Object> values = values("getDimensions", list(dimensionList));
		values.put("getHierarchies", list(hierarchyList));
		values.put("getMeasures", measures);
		return element(Cube.class, data.name, "[" + data.name + "]", values);
	}

	private static Map<String, Object> values(String method, Object value) {
		Map<String, Object> values = new HashMap<>();
		values.put(method, value);
		return values;
	}

	private static <T> NamedList<T> list(List<T> elements) {
		return new ArrayNamedListImpl<T>(elements) {
			public String getName(Object element) {
				return ((MetadataElement) element).getName();
			}
		};
	}

	private static <T> T element(Class<T> type, String name, String uniqueName, Map<String, Object> values) {
		values.put("getName", name);
		values.put("getUniqueName", uniqueName);
		values.put("getCaption", name);
		values.put("getDescription", "");
		values.put("isVisible", true);
		values.put("toString", uniqueName);
		// Unlike the metadata that a live olap4j connection gives, each proxy here answers only
		// the method names put into values, plus hashCode and equals by identity. Every other
		// call, such as Level.getMembers or Cube.getSets, throws UnsupportedOperationException.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (values.containsKey(method.getName())) {
				return values.get(method.getName());
			} else if ("hashCode".equals(method.getName())) {
				return System.identityHashCode(proxy);
			} else if ("equals".equals(method.getName())) {
				return proxy == args[0];
			}
			throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
		}));
	}
}
