// Stand-in for the Mondrian OLAP engine's classes that the plugin calls; see the README.
package mondrian.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mondrian.web.dto.CubeMetadata;

import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.MetadataElement;

public class DtoUtil {

	public static CubeMetadata toMetadata(Cube cube, String info) {
		List<Map<String, Object>> dimensions = new ArrayList<>();
		for (Dimension dimension : cube.getDimensions()) {
			List<Map<String, Object>> hierarchies = new ArrayList<>();
			for (Hierarchy hierarchy : dimension.getHierarchies()) {
				List<Map<String, Object>> levels = new ArrayList<>();
				for (Level level : hierarchy.getLevels()) {
					levels.add(element(level));
				}
				Map<String, Object> h = element(hierarchy);
				h.put("levels", levels);
				hierarchies.add(h);
			}
			Map<String, Object> d = element(dimension);
			d.put("hierarchies", hierarchies);
			dimensions.add(d);
		}
		List<Map<String, Object>> measures = new ArrayList<>();
		for (Measure measure : cube.getMeasures()) {
			Map<String, Object> m = element(measure);
			m.put("aggregator", measure.getAggregator().name());
			measures.add(m);
		}
		return new CubeMetadata(cube.getName(), dimensions, measures, info, null, null);
	}

	private static Map<String, Object> element(MetadataElement element) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", element.getName());
		map.put("uniqueName", element.getUniqueName());
		map.put("caption", element.getCaption());
		return map;
	}
}
