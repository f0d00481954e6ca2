package com.ixnevex.jcg.sobeyhive.install.zk;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.exception.ZKDataException;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.zookeeper.CreateMode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * zk 节点数据读写工具.
 * <pre>
 * 节点数据格式: 对象序列化为 JSON 字符串 (String 原样写入),
 * 当 (DaemonMaster.zkDataCompressionType &amp; dataType) &gt; 0 时再经 ToolUtil.serialObject(data, true, DaemonMaster.zkDataUrlEncode) 压缩,
 * 与 Zkctl.compData / Zkctl.desData 的格式一致.
 * dataType: 1 = 配置类数据, 2 = 状态/流水类数据.
 * </pre>
 */
public class JsonZkSerializer {

    public static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * zk 单节点数据上限(jute.maxbuffer, 默认 1M), 预留请求头及路径的空间
     */
    static final int MAX_DATA_SIZE = Integer.getInteger("jute.maxbuffer", 0xfffff) - 1024;

    /**
     * 进程共用的 zk 连接, 由 DaemonMaster 连接 zk 后设置
     */
    private static volatile ZkClient zkClient = null;

    public static void setZkClient(ZkClient client) {
        zkClient = client;
    }

    public static ZkClient getZkClient() {
        return zkClient;
    }

    /**
     * @return 是否已连接 zk (集群数据已ZK化)
     */
    public static boolean checkZkNotNull() {
        return zkClient != null;
    }

    public static boolean exists(String path) {
        ZkClient zk = zkClient;
        if (zk == null) {
            return false;
        }
        return zk.exists(path);
    }

    /**
     * @return 子节点列表, 节点不存在时返回空列表
     */
    public static List<String> getChildren(String path) {
        ZkClient zk = zkClient;
        if (zk == null) {
            return new ArrayList<String>();
        }
        try {
            List<String> childs = zk.getChildren(path);
            return childs == null ? new ArrayList<String>() : new ArrayList<String>(childs);
        } catch (ZkNoNodeException e) {
            return new ArrayList<String>();
        }
    }

    /**
     * 读取节点原始数据(未解压)
     *
     * @return 未连接时返回 null, 节点不存在或无数据时返回 "" (调用方直接 toString 后解析)
     */
    public static String readData(String path) {
        ZkClient zk = zkClient;
        if (zk == null) {
            return null;
        }
        Object data = zk.readData(path, true);
        return data == null ? "" : data.toString();
    }

    /**
     * 读取节点数据并解析为 clazz 类型
     *
     * @return 节点不存在或数据为空时返回 null
     */
    public static <T> T getZkData(String path, Class<?> clazz, int dataType) {
        return deserialize(readData(path), clazz, dataType);
    }

    /**
     * 对象序列化为 JSON 字符串
     */
    public static String serializes(Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new ZKDataException("serialize to json error: " + e.getMessage(), e);
        }
    }

    /**
     * 解析未压缩的 JSON 字符串
     *
     * @return 空数据或解析失败返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(String json, Class<?> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return (T) objectMapper.readValue(json, clazz);
        } catch (Exception e) {
            LogUtils.warn("deserialize json to " + clazz.getSimpleName() + " error: " + e.getMessage() + " data:"
                    + (json.length() > 200 ? json.substring(0, 200) + "..." : json));
            return null;
        }
    }

    /**
     * 解析 zk 节点数据: 按 dataType 解压后解析 JSON
     *
     * @return 空数据或解析失败返回 null
     */
    public static <T> T deserialize(Object data, Class<?> clazz, int dataType) {
        if (data == null) {
            return null;
        }
        return deserialize(decompression(data.toString(), dataType), clazz);
    }

    private static boolean isCompression(int dataType) {
        return (DaemonMaster.zkDataCompressionType & dataType) > 0;
    }

    /**
     * 按 dataType 压缩写入 zk 的数据(与 Zkctl.compData 相同)
     */
    private static String compression(String data, int dataType) {
        if (data == null || data.isEmpty() || !isCompression(dataType)) {
            return data;
        }
        try {
            return ToolUtil.serialObject(data, true, DaemonMaster.zkDataUrlEncode);
        } catch (Exception e) {
            LogUtils.warn("compress zk data error, write uncompressed: " + e.getMessage());
            return data;
        }
    }

    /**
     * 按 dataType 解压 zk 节点数据(与 Zkctl.desData 相同), 数据未压缩时原样返回
     */
    public static String decompression(String data, int dataType) {
        if (data == null || data.isEmpty() || !isCompression(dataType)) {
            return data;
        }
        try {
            String res = ToolUtil.deserializeString(data, true, DaemonMaster.zkDataUrlEncode);
            return res == null ? data : res;
        } catch (Throwable e) {
            // 压缩开启前写入或外部写入的未压缩数据
            return data;
        }
    }

    private static String toZkData(Object data, int dataType) {
        String zkData;
        if (data == null) {
            zkData = "";
        } else if (data instanceof String) {
            zkData = (String) data;
        } else {
            zkData = serializes(data);
        }
        return compression(zkData, dataType);
    }

    /**
     * 更新节点数据(持久节点), 节点不存在时连同父节点一起创建
     *
     * @throws ZKDataException 写入失败(如数据超过zk限制)
     */
    public static void updateZkData(String path, Object data, int dataType) {
        updateZkData(zkClient, path, data, dataType, true);
    }

    /**
     * @param persistent 节点不存在时创建持久节点(true) 或临时节点(false)
     */
    public static void updateZkData(String path, Object data, int dataType, boolean persistent) {
        updateZkData(zkClient, path, data, dataType, persistent);
    }

    public static void updateZkData(ZkClient zk, String path, Object data, int dataType) {
        updateZkData(zk, path, data, dataType, true);
    }

    private static void updateZkData(ZkClient zk, String path, Object data, int dataType, boolean persistent) {
        if (zk == null) {
            throw new ZKDataException("zk not connected, can not update " + path);
        }
        String zkData = toZkData(data, dataType);
        int size = zkData.getBytes(StandardCharsets.UTF_8).length;
        if (size > MAX_DATA_SIZE) {
            // 超过 zk 单节点数据上限时服务端会断开连接, zkclient 会一直重试, 因此先行拒绝
            throw new ZKDataException("zk data too large, path=" + path + " size=" + size + " limit=" + MAX_DATA_SIZE);
        }
        try {
            if (zk.exists(path)) {
                zk.writeData(path, zkData);
                return;
            }
            int idx = path.lastIndexOf('/');
            if (idx > 0) {
                zk.createPersistent(path.substring(0, idx), true);
            }
            try {
                zk.create(path, zkData, persistent ? CreateMode.PERSISTENT : CreateMode.EPHEMERAL);
            } catch (ZkNodeExistsException e) {
                // 并发创建
                zk.writeData(path, zkData);
            }
        } catch (Exception e) {
            throw new ZKDataException("update zk data error, path=" + path + " : " + e.getMessage(), e);
        }
    }

    /**
     * 创建持久节点(含父节点), 节点已存在时不处理
     */
    public static void createNode(String path) {
        createNode(zkClient, path, "", true, true);
    }

    public static void createNode(String path, boolean persistent) {
        createNode(zkClient, path, "", persistent, true);
    }

    public static void createNode(String path, boolean persistent, boolean createParents) {
        createNode(zkClient, path, "", persistent, createParents);
    }

    public static void createNode(String path, String data, boolean persistent, boolean createParents) {
        createNode(zkClient, path, data, persistent, createParents);
    }

    /**
     * 创建节点, data 原样写入(不压缩).
     *
     * @param persistent    持久节点(true) 或 临时节点(false, 会话断开后自动删除)
     * @param createParents true: 自动创建缺失的父节点(持久), 节点已存在时不处理;
     *                      false: 父节点不存在抛出 ZkNoNodeException, 节点已存在抛出 ZkNodeExistsException(可用作锁)
     */
    public static void createNode(ZkClient zk, String path, String data, boolean persistent, boolean createParents) {
        if (zk == null) {
            throw new ZKDataException("zk not connected, can not create " + path);
        }
        CreateMode mode = persistent ? CreateMode.PERSISTENT : CreateMode.EPHEMERAL;
        if (!createParents) {
            zk.create(path, data == null ? "" : data, mode);
            return;
        }
        int idx = path.lastIndexOf('/');
        if (idx > 0) {
            zk.createPersistent(path.substring(0, idx), true);
        }
        try {
            zk.create(path, data == null ? "" : data, mode);
        } catch (ZkNodeExistsException e) {
            // 已存在
        }
    }

    /**
     * 删除节点及其所有子节点
     *
     * @return 删除成功(或节点不存在)返回 true
     */
    public static boolean delete(String path) {
        ZkClient zk = zkClient;
        if (zk == null) {
            return false;
        }
        try {
            return zk.deleteRecursive(path);
        } catch (Exception e) {
            LogUtils.warn("delete zk node " + path + " error: " + e.getMessage());
            return false;
        }
    }
}
