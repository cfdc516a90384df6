/*
 * Loads a triangle navigation mesh and a quadtree index from a binary stream, then computes
 * walking paths over it. The static entry points all work on one current mesh set by load. They
 * share a 256-entry vector pool and a pathPoints list, and findPath and pickTarget reset both
 * before each query. traceSegment finds the start and end triangles through the quadtree, and
 * searchPath runs A* across triangle adjacency, or tracks the nearest edge crossing when the end
 * lies off the mesh. buildCorridor follows previous links into a triangle list, and funnel turns
 * that list into corner points. captureMatrices must run before pickTarget so the screen ray uses
 * current GL state.
 */
package extend;

import adapter.AdaEGL20;
import android.opengl.GLES20;

import common.ObjectList;

import engine.Effect;
import engine.GestureTracker;
import engine.MemoryBudget;

import ext.Matrix;
import ext.Ray;
import ext.Vector2;
import ext.Vector3;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 导航网格 - A*寻路 + 漏斗算法路径计算
 */
public class NavMesh {
    
    // ========== 内部类: 三角形节点 ==========
    private static class Triangle {
        // 边顺序映射表: 用于根据入边计算出边代价
        public static final int[] EDGE_ORDER = { 0, 0, 2, 1 };
        
        // 静态临时向量池
        private static Vector2[] tmpVectors = new Vector2[3];
        static {
            // These three scratch vectors are shared by every triangle and overwritten on each
            // containsPoint call.
            for (int i = 0; i < tmpVectors.length; i++) {
                tmpVectors[i] = new Vector2();
            }
        }
        
        public Triangle previous;      // 父节点(前驱)
        public boolean open;           // 是否在open列表
        /**
         * A triangle's A* fields are meaningful only while this stamp equals the mesh's current
         * searchId, so no per-search reset of all triangles is needed.
         */
        public int searchStamp;        // 搜索戳(用于区分不同搜索)
        
        public byte parentEdge;        // 父边索引
        public float totalCost;        // F值 = G + H
        public float pathCost;         // G值: 起点到当前的实际代价
        public float heuristic;        // H值: 到终点的启发式估计

        public Vector2[] vertices = new Vector2[3];    // 顶点
        public float[] edgeLengths = new float[3];     // 边代价数据
        public short[] neighbors = new short[3];       // 相邻三角形索引
        /**
         * When a search steps into the neighbour, this value becomes that neighbour's parentEdge,
         * which is the edge it was entered by.
         */
        public byte[] edgeFlags = new byte[3];         // 相邻三角形中对应边的索引, <0 表示无相邻
        public Vector2 center;                          // 中心点
        
        // 从输入流读取三角形数据
        public Triangle(DataInputStream stream) throws IOException {
            // Each edge record is read as vertex x and y, an edge length, a neighbour short and an
            // edge byte. The centre's two floats follow the three records.
            for (int i = 0; i < 3; i++) {
                vertices[i] = new Vector2(stream.readFloat(), stream.readFloat());
                edgeLengths[i] = stream.readFloat();
                neighbors[i] = stream.readShort();
                edgeFlags[i] = stream.readByte();
            }
            center = new Vector2(stream.readFloat(), stream.readFloat());
        }
        
        /**
         * 计算出边代价
         * 根据入边位置计算出边需要累加的代价
         */
        public float getEdgeCost(int edgeIndex) {
            // 如果parentEdge<0,使用边索引的下一个边
            int entryEdge;
            if (parentEdge < 0) {
                entryEdge = (edgeIndex + 1) % 3;
            } else {
                entryEdge = parentEdge;
            }
            // The cost is this triangle's accumulated G plus the length chosen through the table.
            // For example, entering by edge 1 and leaving by edge 2 gives index 3, which reads
            // edgeLengths[1]. With no parent and exit edge 0, the entry edge is taken as 1, giving
            // index 1 and edgeLengths[0].
            return pathCost + edgeLengths[EDGE_ORDER[entryEdge + edgeIndex]];
        }
        
        /**
         * 判断点是否在三角形内部
         * 使用重心坐标法
         */
        public boolean containsPoint(float x, float y) {
            Vector2 edgeV1 = tmpVectors[0].set(vertices[2]).sub(vertices[0]);  // v0v2
            Vector2 edgeV2 = tmpVectors[1].set(vertices[1]).sub(vertices[0]);  // v0v1
            Vector2 edgeV3 = tmpVectors[2].set(x, y).sub(vertices[0]);         // v0p

            // 计算点积
            float dot00 = edgeV1.dot(edgeV1);
            float dot01 = edgeV1.dot(edgeV2);
            float dot02 = edgeV1.dot(edgeV3);
            float dot11 = edgeV2.dot(edgeV2);
            float dot12 = edgeV2.dot(edgeV3);

            // 计算重心坐标
            float invDenom = 1.0f / (dot00 * dot11 - dot01 * dot01);
            // u weights the v0→v2 direction and v weights v0→v1. The point is inside when both are
            // non-negative and their sum is at most 1, so points on the boundary count as inside.
            float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
            if (u < 0 || u > 1) {
                return false;
            }

            // 计算 v
            float v = (dot00 * dot12 - dot01 * dot02) * invDenom;
            if (v < 0 || v > 1) {
                return false;
            }

            return u + v <= 1;
        }
        
        /**
         * 查找从中心点到给定点的线段与有相邻三角形的边的交点
         */
        public boolean findEdgeHit(float fromX, float fromY, Vector2 hitPoint) {
            float cx = center.x;
            float cy = center.y;
            
            // Only the segment from the centre toward the given point is tested, against edges
            // that have a neighbour. The first edge hit in index order is returned.
            for (int i = 0; i < 3; i++) {
                // 只检查有相邻三角形的边
                if (edgeFlags[i] < 0) {
                    continue;
                }
                
                // 从中心点到给定点的线段 vs 边的线段
                Vector2 v0 = vertices[(i + 1) % 3];
                Vector2 v1 = vertices[i];
                
                float x1 = v1.x, y1 = v1.y;
                float x2 = v0.x, y2 = v0.y;
                float dx = fromX - cx;
                float edgeDy = y1 - y2;
                float edgeDx = x1 - x2;
                float dy = fromY - cy;
                
                float denom = dx * edgeDy - edgeDx * dy;
                // A zero denominator means the segments are parallel, so that edge is skipped.
                if (denom == 0) {
                    continue;
                }
                
                float invDenom = 1.0f / denom;
                float ox = x1 - cx;
                float oy = y1 - cy;
                // t: 沿中心点线段的参数, u: 沿边的参数
                float t = (edgeDy * ox - edgeDx * oy) * invDenom;
                // t runs from 0 at the centre to 1 at the given point, and u runs from 0 at v1 to
                // 1 at v0. Both must lie in [0,1] for a real crossing.
                if (t < 0 || t > 1) {
                    continue;
                }
                float u = (oy * dx - ox * dy) * invDenom;
                if (u < 0 || u > 1) {
                    continue;
                }
                
                hitPoint.x = cx + dx * t;
                // x is taken from the centre segment and y from the edge form, and both describe
                // the same crossing point.
                hitPoint.y = y1 + (y2 - y1) * u;
                return true;
            }
            
            return false;
        }
    }
    
    // ========== 静态字段 ==========
    private static Vector3 planeNormal = new Vector3();
    private static Vector3 tmpPoint = new Vector3();
    /**
     * nextVector hands out pool entries in order. Points stored in pathPoints are pool entries, so
     * they stay valid only until poolIndex is next reset.
     */
    private static Vector2[] vectorPool = new Vector2[256];
    private static int poolIndex;
    private static ObjectList pathPoints;
    private static Ray pickRay;
    private static Matrix projection;
    private static Matrix modelView;
    private static int[] viewport;
    
    /**
     * This is null until load runs, and every static query dereferences it.
     */
    private static NavMesh currentMesh;
    /**
     * The values pair up as five (dx, dy) probes: the point itself, then left, right, -y and +y,
     * each scaled by the height argument.
     */
    private static final int[] NEIGHBOR_OFFSETS = new int[] { 0, 0, -1, 0, 1, 0, 0, -1, 0, 1 };
    private static String currentName;
    
    // ========== 实例字段 ==========
    private ObjectList corridor;           // 路径走廊(三角形列表)
    private ObjectList openList;           // Open列表
    private int searchId;                  // 搜索ID
    private Triangle[] triangles;          // 三角形数组
    /**
     * This is an estimate: 80 per triangle plus 2 per node and leaf short. It is what load reports
     * to MemoryBudget.
     */
    private int byteSize;                  // 内存占用
    
    // 四叉树
    private short[] nodes;
    /**
     * nodes stores four child slots per internal node. A negative slot encodes leaf -k-1, a
     * positive slot is the offset of the child's four slots, and zero means no data. leaves
     * stores, for each leaf, a count followed by that many triangle indices.
     */
    private short[] leaves;
    private float originX;
    /**
     * The origin is the root region's centre and the extents are its half sizes, as passed to
     * findNode.
     */
    private float originY;
    private float extentX;
    private float extentY;

    static {
        // 初始化向量池
        for (int i = 0; i < vectorPool.length; i++) {
            vectorPool[i] = new Vector2();
        }
        poolIndex = 0;
        pathPoints = new ObjectList();
        pickRay = new Ray();
        projection = new Matrix();
        modelView = new Matrix();
        viewport = new int[4];
    }
    
    // ========== 构造函数 ==========
    
    public NavMesh(DataInputStream stream) throws IOException {
        corridor = new ObjectList();
        openList = new ObjectList();
        searchId = 0;
        
        // 1. 读取三角形列表
        short triCount = stream.readShort();
        triangles = new Triangle[triCount];
        
        for (int i = 0; i < triCount; i++) {
            triangles[i] = new Triangle(stream);
        }
        byteSize += triCount * 80;
        
        // 2. 读取四叉树节点
        short nodeCount = stream.readShort();
        nodes = new short[nodeCount];
        
        for (int i = 0; i < nodeCount; i++) {
            nodes[i] = stream.readShort();
        }
        byteSize += nodeCount * 2;
        
        // 3. 读取四叉树叶子
        short leafCount = stream.readShort();
        leaves = new short[leafCount];
        
        for (int i = 0; i < leafCount; i++) {
            leaves[i] = stream.readShort();
        }
        byteSize += leafCount * 2;
        
        // 4. 读取网格范围
        originX = stream.readFloat();
        originY = stream.readFloat();
        extentX = stream.readFloat();
        extentY = stream.readFloat();
    }
    
    // ========== 私有辅助方法 ==========
    
    /**
     * 计算点相对于直线的叉积, 符号表示点在直线的哪一侧
     */
    private float cross(Vector2 p, Vector2 lineA, Vector2 lineB) {
        // The sign tells which side of the line B→A the point lies on. For example, B=(0,0),
        // A=(0,1), p=(1,0) gives 1, which is positive.
        return (p.x - lineB.x) * (lineA.y - lineB.y) - (p.y - lineB.y) * (lineA.x - lineB.x);
    }
    
    /**
     * 在四叉树中查找包含点的节点
     * @param nodeIndex 当前节点
     * @param x 查询点
     * @param y 查询点
     * @param cx 节点区域中心x
     * @param cy 节点区域中心y
     * @param hw 节点区域半宽
     * @param hh 节点区域半高
     * @return 叶子节点索引, -1表示未找到
     */
    private int findNode(int nodeIndex, float x, float y, float cx, float cy, float hw, float hh) {
        // 判断点在哪个象限
        int quadrant = ((y >= cy) ? 2 : 0) + ((x >= cx) ? 1 : 0);
        // The quadrant adds 2 for y ≥ cy and 1 for x ≥ cx; for example, a point right of and below
        // the centre gives slot 1. A child of 0 falls through and returns -1.
        short child = nodes[nodeIndex + quadrant];
        
        // 子区域半尺寸
        float childHw = hw / 2.0f;
        float childHh = hh / 2.0f;
        
        if (child < 0) {
            // 负值表示叶子节点: -索引-1
            return -child - 1;
        } else if (child > 0) {
            // 正值表示内部节点
            switch (quadrant) {
                case 0: return findNode(child, x, y, cx - childHw, cy - childHh, childHw, childHh);
                case 1: return findNode(child, x, y, cx + childHw, cy - childHh, childHw, childHh);
                case 2: return findNode(child, x, y, cx - childHw, cy + childHh, childHw, childHh);
                case 3: return findNode(child, x, y, cx + childHw, cy + childHh, childHw, childHh);
            }
        }
        return -1;
    }
    
    /**
     * 从对象池获取Vector2
     */
    private static Vector2 nextVector() {
        // The returned vectors are shared pool objects. They are reused once a query resets
        // poolIndex.
        return vectorPool[poolIndex++];
    }
    
    /**
     * 将路径点坐标写入JS对象数组
     * @param dest 目标JS对象
     * @return 写入的元素数量
     */
    public static int writeTo(engine.detail.JsValue dest) {
        ObjectList result = dest.getArray();
        int count = pathPoints.size();
        int idx = 0;
        for (int i = 0; i < count; i++) {
            Vector2 point = (Vector2) pathPoints.get(i);
            // Points are written as interleaved x, y values truncated to int. The array only
            // grows, so the return value, for example 6 for 3 points, marks how many entries are
            // current.
            getOrCreate(result, idx++).setNumber((int) point.x);
            getOrCreate(result, idx++).setNumber((int) point.y);
        }
        return count * 2;
    }
    
    /**
     * 获取或创建JS值对象
     */
    private static engine.detail.JsValue getOrCreate(ObjectList arr, int index) {
        while (arr.size() < index + 1) {
            arr.add(new engine.detail.JsValue());
        }
        return (engine.detail.JsValue) arr.get(index);
    }
    
    /**
     * 计算射线与经过给定点的水平面的交点
     */
    private static Vector2 intersectGround(Ray ray, float camX, float camY, float camZ) {
        // 平面法线 (0,1,0)
        float d = planeNormal.set(0.0F, 1.0F, 0.0F).dot(ray.direction);
        // A ray within float epsilon of parallel to the horizontal plane has no usable hit.
        if (Math.abs(d) < 1.1920929e-07F) {
            return null;
        }
        
        // 计算距离
        float t = (planeNormal.dot(tmpPoint.set(camX, camY, camZ)) - planeNormal.dot(ray.origin)) / d;
        if (t < 0.0F) {
            return null;
        }
        
        // 计算交点
        planeNormal.set(ray.direction).mult(t).add(ray.origin);
        // planeNormal is reused as scratch for the hit point. The 3D x and z become the 2D x and
        // y.
        return nextVector().set(planeNormal.x, planeNormal.z);
    }
    
    /**
     * 从列表中弹出代价最小的三角形
     */
    private Triangle popMinCost(ObjectList list) {
        int n = list.size();
        float minCost = Float.MAX_VALUE;
        int minIndex = -1;
        
        // 找代价最小的
        for (int i = 0; i < n; i++) {
            Triangle tri = (Triangle) list.get(i);
            // The strict compare keeps the earliest of equal costs. Callers must pass a nonempty
            // list, or minIndex stays -1.
            if (tri.totalCost < minCost) {
                minCost = tri.totalCost;
                minIndex = i;
            }
        }
        
        // 弹出
        Triangle result = (Triangle) list.get(minIndex);
        n--;
        if (minIndex < n) {
            // The last element is swapped into the removed slot, so the list order is not kept.
            list.set(minIndex, list.last());
        }
        list.pop();
        return result;
    }
    
    // ========== 公共静态方法 ==========
    
    /**
     * 快速计算路径点(供脚本调用)
     */
    public static void findPath(float fromX, float fromY, float toX, float toY, float height) {
        pathPoints.clear();
        poolIndex = 0;
        // 添加终点，然后调用trace计算路径
        pathPoints.add(nextVector().set(toX, toY));
        currentMesh.traceSegment(fromX, fromY, toX, toY, height, pathPoints);
    }
    
    /**
     * 从GL状态捕获视图和投影矩阵
     */
    public static void captureMatrices(AdaEGL20 gl) {
        // 2978 = GL_VIEWPORT
        gl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        // Both matrices are copied here so pickTarget can build its ray later without the GL
        // context.
        projection.fromMatrix(gl.getProjectionMatrix());
        modelView.fromMatrix(gl.getViewModelMatrix());
    }
    
    /**
     * 加载新的导航网格
     */
    public static void load(String modelName) {
        // 同一个模型不需要重新加载
        if (modelName.equals(currentName)) {
            // currentName starts null, so the first load always proceeds.
            return;
        }
        
        // 从模型中提取导航网格
        Effect effect = Effect.load(modelName);
        engine.detail.Mesh mesh = new engine.detail.Mesh(effect.getMeshName());
        
        // 释放旧的网格
        if (currentMesh != null) {
            // The old mesh's budget is released before the new one is reserved.
            MemoryBudget.release(currentMesh.getSize());
        }
        
        // 分配新的网格
        currentMesh = mesh.getNavMesh();
        MemoryBudget.reserve(currentMesh.getSize());
        
        currentName = modelName;
    }
    
    /**
     * 检查坐标是否位于导航网格内
     */
    public static boolean isInside(float x, float y) {
        // Points outside every quadtree leaf or leaf triangle give -1 and count as outside.
        return currentMesh.findTriangleIndex(x, y) >= 0;
    }
    
    /**
     * 根据触摸屏坐标选择目标点
     * @return 是否选中有效目标
     */
    public static boolean pickTarget(float fromX, float fromY, float toHeight, boolean computePath) {
        // 从屏幕坐标创建射线
        pickRay.fromScreen(projection, modelView, viewport, GestureTracker.getX(), GestureTracker.getY());
        poolIndex = 0;
        
        // 计算与地面的交点
        Vector2 target = intersectGround(pickRay, 0.0F, 0.0F, 0.0F);
        if (target == null) {
            return false;
        }
        
        // 路径点只保留目标点
        pathPoints.clear();
        // The picked point is kept first, ahead of any path points appended by traceSegment.
        pathPoints.add(target);
        
        if (!computePath) {
            return true;
        }
        
        // Compute the full path
        currentMesh.traceSegment(fromX, fromY, target.x, target.y, toHeight, pathPoints);
        return true;
    }
    
    // ========== 实例方法 ==========
    
    public int getSize() {
        return byteSize;
    }
    
    /**
     * 计算两点之间的路径
     */
    public void traceSegment(float fromX, float fromY, float toX, float toY, float height, ObjectList result) {
        // 找起点的三角形
        int fromTriIdx = -1;
        for (int i = 0; i < NEIGHBOR_OFFSETS.length; i += 2) {
            // 按偏移量探测起点周围
            float checkX = fromX + height * NEIGHBOR_OFFSETS[i + 0];
            float checkY = fromY + height * NEIGHBOR_OFFSETS[i + 1];
            fromTriIdx = findTriangleIndex(checkX, checkY);
            if (fromTriIdx >= 0) {
                break;
            }
        }
        if (fromTriIdx < 0) {
            // If no probe hits the mesh, result is left exactly as the caller filled it.
            return;
        }
        
        // 找终点的三角形
        int toTriIdx = findTriangleIndex(toX, toY);
        
        // 封装坐标
        Vector2 fromPt = nextVector().set(fromX, fromY);
        
        Vector2 toPt = nextVector().set(toX, toY);
        // A null end triangle tells searchPath to aim for the nearest edge crossing instead.
        Triangle toTri = (toTriIdx < 0) ? null : triangles[toTriIdx];
        
        // 使用A*搜索路径
        searchPath(triangles[fromTriIdx], fromPt, toTri, toPt, height, result);
    }
    
    /**
     * A*算法搜索路径
     * @param fromTri 起点三角形
     * @param fromPt 起点坐标
     * @param toTri 终点三角形
     * @param toPt 终点坐标
     * @param maxDist 未使用
     * @param result 结果路径点
     */
    public void searchPath(Triangle fromTri, Vector2 fromPt, Triangle toTri, Vector2 toPt, float maxDist, ObjectList result) {
        // This stays the start triangle unless a closer edge crossing or the target replaces it.
        Triangle endTri = fromTri;
        
        // 同一个三角形: 直接返回起点和终点
        if (fromTri == toTri) {
            result.add(nextVector().set(fromPt));
            result.add(nextVector().set(toPt));
            return;
        }
        
        openList.clear();
        // Incrementing searchId invalidates every stamp left from earlier searches.
        searchId++;
        
        // 初始化起点
        fromTri.searchStamp = searchId;
        fromTri.previous = null;
        fromTri.parentEdge = -1;
        fromTri.open = true;
        fromTri.totalCost = 0;
        fromTri.pathCost = 0;
        openList.add(fromTri);
        
        // 终点不在网格内时，记录距离最近的边界交点
        // With no edge hit at all, the path ends where it starts.
        Vector2 projectedPt = nextVector().set(fromPt);
        Vector2 edgeHit = nextVector();
        float minDist = Float.MAX_VALUE;
        Triangle current = null;
        boolean found = false;
        // This counts edge hits that were farther than the best one. The fifth such hit stops the
        // search, because the post-increment compares 0 through 3 first.
        int approachCount = 0;
        
        // A*主循环
        while (true) {
            // found is set inside the neighbour loop. The check happens here so current, now the
            // target triangle, becomes endTri; otherwise endTri stays the best one seen.
            if (openList.size() <= 0 || found) {
                if (found) {
                    endTri = current;
                }
                break;
            }
            
            // 弹出代价最小的三角形
            current = popMinCost(openList);
            current.open = false;
            
            // 终点不在网格内: 检查边界交点是否更近
            if (toTri == null && current.findEdgeHit(toPt.x, toPt.y, edgeHit)) {
                // A distance equal to the best so far is treated as an improvement and replaces
                // it.
                float dist = edgeHit.distance(toPt);
                if (dist > minDist) {
                    // 多次远离后停止搜索
                    if (approachCount++ > 3) {
                        break;
                    }
                } else {
                    projectedPt.set(edgeHit);
                    endTri = current;
                    minDist = dist;
                }
            }
            
            // 遍历所有邻居
            for (int edgeIdx = 0; edgeIdx < current.neighbors.length; edgeIdx++) {
                short neighborIdx = current.neighbors[edgeIdx];
                if (neighborIdx < 0) {
                    continue;  // 无邻居
                }
                
                Triangle neighbor = triangles[neighborIdx];
                
                // 找到终点
                if (neighbor == toTri) {
                    // The goal test runs when the target is generated as a neighbour, not when it
                    // is popped. current is reassigned so the loop head can record it as endTri.
                    neighbor.previous = current;
                    neighbor.parentEdge = current.edgeFlags[edgeIdx];
                    current = neighbor;
                    found = true;
                    break;
                }
                
                // 已关闭的三角形跳过
                if (neighbor.searchStamp == searchId && !neighbor.open) {
                    continue;
                }
                
                // G for the neighbour is current's G plus the edge length chosen for this exit.
                float cost = current.getEdgeCost(edgeIdx);
                
                if (neighbor.searchStamp != searchId) {
                    // 第一次访问: 初始化
                    neighbor.searchStamp = searchId;
                    neighbor.previous = current;
                    neighbor.parentEdge = current.edgeFlags[edgeIdx];
                    neighbor.open = true;
                    // The heuristic is the straight-line distance from the neighbour's centre and
                    // is computed only on the first visit.
                    neighbor.heuristic = neighbor.center.distance(toPt);
                    neighbor.totalCost = neighbor.heuristic + cost;
                    neighbor.pathCost = cost;
                    openList.add(neighbor);
                } else if (neighbor.open && neighbor.pathCost > cost) {
                    // 已在open中: 检查是否有更短路径
                    neighbor.previous = current;
                    neighbor.parentEdge = current.edgeFlags[edgeIdx];
                    neighbor.totalCost = neighbor.heuristic + cost;
                    neighbor.pathCost = cost;
                }
            }
        }
        
        if (toTri != null) {
            if (!found) {
                // 未找到路径: 截断结果
                while (result.size() > 2) {
                    // Only the first two points survive; a findPath result holding just the target
                    // is left unchanged.
                    result.pop();
                }
                return;
            }
        } else {
            // 使用投影点作为终点
            toPt.set(projectedPt);
        }
        
        // 构建路径走廊
        buildCorridor(endTri, true);
        
        // 漏斗算法计算最短路径
        funnel(fromPt, toPt, result);
    }
    
    /**
     * 构建路径走廊
     * @param startTri 终点三角形
     * @param force 是否额外添加一次终点三角形
     */
    private void buildCorridor(Triangle startTri, boolean force) {
        corridor.clear();
        
        if (force) {
            // With force, the end triangle occupies both index 0 and index 1. funnel relies on
            // this: index 0 becomes the end point and index 1 becomes the end triangle's entry
            // edge.
            corridor.add(startTri);
        }
        
        // 反向追踪到起点
        Triangle current = startTri;
        do {
            // The loop follows previous links until the start triangle, whose previous was set to
            // null.
            corridor.add(current);
            current = current.previous;
        } while (current != null);
    }
    
    /**
     * 漏斗算法 - 从走廊中计算最短路径
     */
    private void funnel(Vector2 startPt, Vector2 endPt, ObjectList result) {
        Vector2 apex = nextVector().set(startPt);       // 当前顶点
        Vector2 leftPt = null;                          // 左边界点
        Vector2 rightPt = null;                         // 右边界点
        
        boolean needsInit = true;                       // 需要初始化左右边界
        int leftIdx = 0;
        int rightIdx = 0;
        
        // 从起点一侧向终点遍历走廊
        int n = corridor.size() - 2;  // 跳过起点三角形
        for (int i = n; i >= 0; i--) {
            Triangle tri = (Triangle) corridor.get(i);
            
            // 获取当前边的左右端点
            Vector2 newRight;
            Vector2 newLeft;
            if (i > 0) {
                // 从前一个三角形继承的边
                Vector2 v0 = tri.vertices[tri.parentEdge];
                // A portal is the edge the triangle was entered by: vertices[parentEdge] as left
                // and the next vertex as right.
                Vector2 v1 = tri.vertices[(tri.parentEdge + 1) % 3];
                newLeft = v0;
                newRight = v1;
            } else {
                // 最后一个三角形: 使用终点
                newRight = endPt;
                newLeft = newRight;
            }
            
            if (needsInit) {
                // 首次初始化
                if ((apex.x != newLeft.x || apex.y != newLeft.y) && 
                    (apex.x != newRight.x || apex.y != newRight.y)) {
                    // 将顶点添加到路径
                    result.add(nextVector().set(apex));
                    needsInit = false;
                    leftPt = newLeft;
                    rightPt = newRight;
                    leftIdx = i;
                    rightIdx = i;
                }
            } else {
                // 漏斗收缩/展开测试
                
                if (cross(apex, leftPt, newRight) < 0.0f) {
                    // 右边界穿过左边界，移动顶点到左边界
                    apex.set(leftPt);
                    
                    // 从新顶点重新开始
                    i = leftIdx;
                    needsInit = true;
                } else if (cross(apex, rightPt, newLeft) > 0.0f) {
                    // 左边界穿过右边界，移动顶点到右边界
                    apex.set(rightPt);
                    
                    // 从新顶点重新开始
                    i = rightIdx;
                    needsInit = true;
                } else {
                    // 更新左右边界
                    if ((leftPt.x == newLeft.x && leftPt.y == newLeft.y) || 
                        !(cross(apex, leftPt, newLeft) >= 0.0f)) {
                        newLeft = leftPt;
                    } else {
                        leftIdx = i;
                    }
                    if ((rightPt.x != newRight.x || rightPt.y != newRight.y) && 
                        cross(apex, rightPt, newRight) <= 0.0f) {
                        rightIdx = i;
                    } else {
                        newRight = rightPt;
                    }
                    leftPt = newLeft;
                    rightPt = newRight;
                }
            }
        }
        
        // 添加终点
        result.add(nextVector().set(endPt));
    }
    
    /**
     * 查找包含坐标的三角形索引
     * @return 三角形索引, -1表示不在网格内
     */
    public int findTriangleIndex(float x, float y) {
        int leaf = findNode(0, x, y, originX, originY, extentX, extentY);
        if (leaf < 0) {
            return -1;
        }
        // 叶子首项为三角形数量, 其后为三角形索引
        int end = leaves[leaf] + leaf + 1;
        while (++leaf < end) {
            if (triangles[leaves[leaf]].containsPoint(x, y)) {
                return leaves[leaf];
            }
        }
        return -1;
    }
}
