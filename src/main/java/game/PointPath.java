/*
 * Loads a graph of 3D points from an item table and finds routes between them with a best-first
 * search guided by straight-line distance to the goal. The constructor builds all nodes first and
 * then computes edge lengths, which needs every node present. searchBetween runs search, which
 * marks nodes with a per-search id instead of resetting them. buildPath then walks parent links
 * back from the goal into nodes, and writePositions copies them start first into the caller's
 * array.
 */
package game;

import common.ObjectList;

import engine.EngineException;
import engine.ItemTable;
import engine.detail.JsValue;

import ext.Vector3;

public class PointPath {
    /**
     * Indexed by table item number; slot 0 stays empty because items are read from 1.
     */
    private PathNode[] points;
    /**
     * Incremented for each search. A node whose visitedId differs has not been seen in the current
     * search.
     */
    private int searchId = 0;
    private ObjectList openList = new ObjectList();
    private ObjectList nodes = new ObjectList();

    private class PathNode {
        public int visitedId;
        public PathNode parent;
        public boolean inOpen;
        public float totalCost;
        public float gCost;
        public float hCost;
        public int[] neighbors;
        public float[] edgeCosts;
        public Vector3 position;
        public int index;

        public PathNode(Vector3 vector, int i, int[] inxes) {
            neighbors = inxes;
            edgeCosts = new float[inxes.length];
            position = vector;
            index = i;
        }

        /**
         * Cost of reaching neighbor i through this node.
         */
        public float costThrough(int i) {
            return gCost + edgeCosts[i];
        }

        public void computeEdgeCosts() {
            for (int i = 0; i < edgeCosts.length; i++) {
                edgeCosts[i] = position.distance(points[neighbors[i]].position);
            }
        }
    }

    /**
     * Parses comma-separated ints. A non-number throws, and the constructor turns that into an
     * EngineException.
     */
    private int[] parseInts(String string) {
        String[] parts = string.split(",");
        int count = parts.length;
        int[] result = new int[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    public PointPath(String str) {
        ItemTable itemTable = ItemTable.openTable(str);
        int nodeCount = itemTable.itemCount();
        points = new PathNode[nodeCount+1];

        ObjectList param = new ObjectList();

        try {
            for (int i = 1; i < points.length; i++) {
                itemTable.fillItem(i, param, false);

                JsValue item0 = (JsValue)param.get(0);

                // Field 1 holds x, y, z and a stored index; field 2 lists the neighbor node
                // numbers.
                int[] v1 = parseInts(((JsValue) item0.getArray().get(1)).getString());
                int[] v2 = parseInts(((JsValue) item0.getArray().get(2)).getString());

                PathNode data = new PathNode(new Vector3(v1[0], v1[1], v1[2]), v1[3], v2);
                points[i] = data;
            }

            // A second pass is needed because edge costs read the positions of neighbor nodes.
            for (int i = 1; i < points.length; i++) {
                points[i].computeEdgeCosts();
            }
        } catch (Exception e) {
            throw new EngineException(4, "Don't load PointPath "+str);
        }
    }

    public int searchBetween(int startId, int endId, JsValue resultBuffer) {
        PathNode start = points[startId];
        PathNode end = points[endId];
        return search(start, end, resultBuffer);
    }

    public ObjectList describeNode(int nodeId) {
        Vector3 position = points[nodeId].position;
        ObjectList result = new ObjectList();
        result.add(new JsValue((int)position.x));
        result.add(new JsValue((int)position.y));
        result.add(new JsValue((int)position.z));
        result.add(new JsValue(points[nodeId].index));
        return result;
    }

    private int writePositions(JsValue output) {
        ObjectList array = output.getArray();
        int pix = 0;

        int n = nodes.size();
        // Walks the list backward because buildPath collected it goal first. The output is x, y, z
        // per node from start to goal, and the array grows as needed; the return value is the
        // count written.
        for (int p = n-1; p >= 0; p--) {
            Vector3 e = ((PathNode)nodes.get(p)).position;
            JsValue item = ensureElement(array, pix++);
            item.setNumber((int) e.x);
            item = ensureElement(array, pix++);
            item.setNumber((int) e.y);
            item = ensureElement(array, pix++);
            item.setNumber((int) e.z);
        }

        return n * 3;
    }

    private JsValue ensureElement(ObjectList array, int ip) {
        while (array.size() < ip+1) {
            array.add(new JsValue());
        }
        return (JsValue) array.get(ip);
    }

    /**
     * Scans for the lowest totalCost, with the first entry winning ties, then removes it by moving
     * the last entry into its slot. Requires a non-empty list, which search checks.
     */
    private PathNode popLowest(ObjectList objectList) {
        int n = objectList.size();
        float minValue = Float.MAX_VALUE;
        int minIndex = -1;

        for (int p = 0; p < n; p++) {
            PathNode pathNode = (PathNode) objectList.get(p);
            float cost = pathNode.totalCost;
            if (cost < minValue) {
                minIndex = p;
                minValue = cost;
            }
        }

        PathNode result = (PathNode) objectList.get(minIndex);
        if (minIndex < n - 1) {
            objectList.set(minIndex, objectList.last());
        }
        objectList.pop();

        return result;
    }

    private void buildPath(PathNode node) {
        nodes.clear();

        do {
            nodes.add(node);
            if (node.parent == null) {
                break;
            }
            node = node.parent;
        } while (true);
    }


    private int search(PathNode start, PathNode end, JsValue resultBuffer) {
        // Equal ends return 0 without touching the buffer.
        if (start == end) {
            return 0;
        }
        openList.clear();

        // A new search id makes every node's marks from earlier searches stale.
        searchId++;
        start.visitedId = searchId;
        start.parent = null;
        start.inOpen = true;
        start.totalCost = 0.0F;
        start.gCost = 0.0F;
        openList.add(start);

        PathNode currentNode = null;
        boolean finish = false;

        do {
            if (openList.size() <= 0 || finish) {
                break;
            }
            currentNode = popLowest(openList);

            currentNode.inOpen = false;

            for (int k = 0; k < currentNode.neighbors.length; k++) {
                PathNode neighborNode = points[currentNode.neighbors[k]];

                // Meeting the goal as a neighbor ends the search at once, without comparing its
                // cost.
                if (neighborNode == end) {
                    neighborNode.parent = currentNode;
                    currentNode = neighborNode;
                    finish = true;
                    break;
                }
                // Nodes already closed in this search are skipped. New nodes are opened with the
                // cost so far plus the distance to the goal, and open nodes are re-parented when
                // this path is cheaper.
                if (neighborNode.visitedId != searchId || neighborNode.inOpen) {
                    float gCost = currentNode.costThrough(k);

                    if (neighborNode.visitedId != searchId) {
                        neighborNode.visitedId = searchId;
                        neighborNode.parent = currentNode;
                        neighborNode.inOpen = true;
                        neighborNode.hCost = neighborNode.position.distance(end.position);
                        neighborNode.totalCost = neighborNode.hCost + gCost;
                        neighborNode.gCost = gCost;
                        openList.add(neighborNode);
                    } else if (neighborNode.inOpen && neighborNode.gCost > gCost) {
                        neighborNode.parent = currentNode;
                        neighborNode.totalCost = neighborNode.hCost + gCost;
                        neighborNode.gCost = gCost;
                    }
                }
            }
        } while (true);

        // If the open list runs out first, currentNode is the last node taken, so the route ends
        // there.
        buildPath(currentNode);
        return writePositions(resultBuffer);
    }
}
