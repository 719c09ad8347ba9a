package com.lanredor.ramani.routing.helper;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.Dijkstra;
import com.graphhopper.routing.Path;
import com.graphhopper.routing.QueryGraph;
import com.graphhopper.routing.util.DefaultEdgeFilter;
import com.graphhopper.routing.util.FlagEncoder;
import com.graphhopper.routing.util.TraversalMode;
import com.graphhopper.routing.weighting.FastestWeighting;
import com.graphhopper.storage.index.QueryResult;

/**
 * Matches two points to the road graph and finds the fastest path between them.
 */
public class MapMatchingHelper {

    /**
     * Snaps both points to the graph for the vehicle and searches the fastest path between them.
     * Throws when a point lies off the graph.
     */
    public Path mapMatchingData(double fromLat, double fromLon, double toLat, double toLon, String vehicleType, GraphHopper graphHopper) throws Exception {
        FlagEncoder encoder = graphHopper.getEncodingManager().getEncoder(vehicleType);
        QueryResult from = graphHopper.getLocationIndex().findClosest(fromLat, fromLon, DefaultEdgeFilter.allEdges(encoder));
        QueryResult to = graphHopper.getLocationIndex().findClosest(toLat, toLon, DefaultEdgeFilter.allEdges(encoder));
        if (!from.isValid() || !to.isValid()) {
            throw new Exception("Point not on the road network: " + (from.isValid() ? toLat + "," + toLon : fromLat + "," + fromLon));
        }
        QueryGraph queryGraph = new QueryGraph(graphHopper.getGraphHopperStorage());
        queryGraph.lookup(from, to);
        return new Dijkstra(queryGraph, new FastestWeighting(encoder), TraversalMode.NODE_BASED)
                .calcPath(from.getClosestNode(), to.getClosestNode());
    }
}
