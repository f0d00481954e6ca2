package com.ixnevex.jcg.sobeyhive.install.zk;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;

/**
 * 跟踪一个 zk 节点: 监听节点的子节点列表变化、节点数据变化, 以及各子节点的数据变化/删除.
 * <pre>
 * 子类在 start() 中: enableListener(监听子节点, 监听节点数据); startListener(); 读取现有数据; isFirstInit = false;
 * 事件回调:
 *   nodeChildrenChanged(childs)      子节点列表变化(节点被删除时 childs 为 null)
 *   nodeDataChanged(data)            本节点数据变化(创建)
 *   nodeDeleted()                    本节点被删除(需监听节点数据)
 *   subNodeDataChanged(node, data)   startSubListener(node) 监听的子节点数据变化(创建)
 *   subNodeDeleted(node)             子节点被删除
 * 回调数据为 zk 中的原始字符串(可能是压缩数据), 节点无数据时为 "".
 * </pre>
 */
public abstract class ZKeeperNodeTracker {

    /**
     * 跟踪的 zk 节点路径
     */
    protected final String path;
    protected final DaemonMaster master;

    /**
     * start() 读取初始数据期间为 true, 子类在 start() 最后置为 false
     */
    protected volatile boolean isFirstInit = true;
    protected volatile boolean started = false;

    /**
     * 是否监听子节点列表变化
     */
    protected boolean listenChildren = false;
    /**
     * 是否监听本节点数据变化及删除
     */
    protected boolean listenData = false;

    /**
     * 已监听数据变化的子节点: 子节点名 =&gt; 监听器
     */
    protected final Map<String, IZkDataListener> subPaths = new ConcurrentHashMap<String, IZkDataListener>();

    /**
     * 最近一次获取的子节点列表, 用于发现被删除的子节点
     */
    private final Set<String> childNodes = new HashSet<String>();

    private ZkClient zkClient = null;
    private IZkChildListener childListener = null;
    private IZkDataListener dataListener = null;

    public ZKeeperNodeTracker(String node, DaemonMaster master) {
        this.path = node;
        this.master = master;
    }

    /**
     * 开始跟踪节点: 设置并启动监听, 加载现有数据
     */
    public abstract void start();

    public void stop() {
        stopListener();
        started = false;
        LogUtils.info(getClass().getSimpleName() + " 停止 OK! node:" + path);
    }

    /**
     * 设置 startListener() 要注册的监听
     *
     * @param listenChildren 监听本节点的子节点列表变化 =&gt; nodeChildrenChanged / subNodeDeleted
     * @param listenData     监听本节点的数据变化及删除 =&gt; nodeDataChanged / nodeDeleted
     */
    public void enableListener(boolean listenChildren, boolean listenData) {
        this.listenChildren = listenChildren;
        this.listenData = listenData;
    }

    /**
     * 按 enableListener 的设置在 zk 上注册监听, 重复调用不会重复注册
     */
    public synchronized void startListener() {
        ZkClient zk = JsonZkSerializer.getZkClient();
        if (zk == null) {
            LogUtils.warn("zk not connected, can not listen " + path);
            return;
        }
        if (zkClient != null && zkClient != zk) {
            // zk 连接已更换, 在新连接上重新注册
            stopListener();
        }
        zkClient = zk;
        if (listenChildren && childListener == null) {
            childListener = new IZkChildListener() {
                @Override
                public void handleChildChange(String parentPath, List<String> currentChilds) {
                    onChildChange(currentChilds);
                }
            };
            List<String> childs = zk.subscribeChildChanges(path, childListener);
            synchronized (childNodes) {
                childNodes.clear();
                if (childs != null) {
                    childNodes.addAll(childs);
                }
            }
        }
        if (listenData && dataListener == null) {
            dataListener = new IZkDataListener() {
                @Override
                public void handleDataChange(String dataPath, Object data) {
                    if (!acceptEvent()) {
                        return;
                    }
                    try {
                        nodeDataChanged(data == null ? "" : data);
                    } catch (Throwable e) {
                        LogUtils.error(getClass().getSimpleName() + " nodeDataChanged error, node:" + path, e);
                    }
                }

                @Override
                public void handleDataDeleted(String dataPath) {
                    if (!acceptEvent()) {
                        return;
                    }
                    try {
                        nodeDeleted();
                    } catch (Throwable e) {
                        LogUtils.error(getClass().getSimpleName() + " nodeDeleted error, node:" + path, e);
                    }
                }
            };
            zk.subscribeDataChanges(path, dataListener);
        }
        started = true;
    }

    /**
     * 注销本节点及所有子节点上的监听
     */
    public synchronized void stopListener() {
        ZkClient zk = zkClient;
        if (zk != null) {
            if (childListener != null) {
                zk.unsubscribeChildChanges(path, childListener);
            }
            if (dataListener != null) {
                zk.unsubscribeDataChanges(path, dataListener);
            }
            for (Map.Entry<String, IZkDataListener> en : subPaths.entrySet()) {
                zk.unsubscribeDataChanges(path + "/" + en.getKey(), en.getValue());
            }
        }
        childListener = null;
        dataListener = null;
        subPaths.clear();
        synchronized (childNodes) {
            childNodes.clear();
        }
    }

    /**
     * 监听子节点 path/node 的数据变化及删除 =&gt; subNodeDataChanged / subNodeDeleted, 已监听时不重复注册
     */
    public void startSubListener(final String node) {
        ZkClient zk = zkClient != null ? zkClient : JsonZkSerializer.getZkClient();
        if (zk == null || subPaths.containsKey(node)) {
            return;
        }
        IZkDataListener listener = new IZkDataListener() {
            @Override
            public void handleDataChange(String dataPath, Object data) {
                if (!acceptEvent()) {
                    return;
                }
                try {
                    subNodeDataChanged(node, data == null ? "" : data);
                } catch (Throwable e) {
                    LogUtils.error(ZKeeperNodeTracker.this.getClass().getSimpleName() + " subNodeDataChanged error, node:" + dataPath, e);
                }
            }

            @Override
            public void handleDataDeleted(String dataPath) {
                if (!acceptEvent()) {
                    return;
                }
                synchronized (childNodes) {
                    childNodes.remove(node);
                }
                try {
                    subNodeDeleted(node);
                } catch (Throwable e) {
                    LogUtils.error(ZKeeperNodeTracker.this.getClass().getSimpleName() + " subNodeDeleted error, node:" + dataPath, e);
                }
            }
        };
        if (subPaths.putIfAbsent(node, listener) == null) {
            zk.subscribeDataChanges(path + "/" + node, listener);
        }
    }

    /**
     * 注销子节点 path/node 上的监听
     */
    public void stopSubListener(String node) {
        IZkDataListener listener = subPaths.remove(node);
        ZkClient zk = zkClient;
        if (listener != null && zk != null) {
            zk.unsubscribeDataChanges(path + "/" + node, listener);
        }
    }

    /**
     * 停止后(或 DaemonMaster 已停止)不再处理 zk 事件
     */
    boolean acceptEvent() {
        return started && (master == null || !master.stopped);
    }

    /**
     * 子节点列表变化: 先对消失且未单独监听的子节点调用 subNodeDeleted
     * (已 startSubListener 的子节点由其监听器报告删除), 再调用 nodeChildrenChanged
     */
    void onChildChange(List<String> currentChilds) {
        if (!acceptEvent()) {
            return;
        }
        List<String> removed = new ArrayList<String>();
        synchronized (childNodes) {
            for (String child : childNodes) {
                if (currentChilds == null || !currentChilds.contains(child)) {
                    removed.add(child);
                }
            }
            childNodes.clear();
            if (currentChilds != null) {
                childNodes.addAll(currentChilds);
            }
        }
        for (String child : removed) {
            if (subPaths.containsKey(child)) {
                continue;
            }
            try {
                subNodeDeleted(child);
            } catch (Throwable e) {
                LogUtils.error(getClass().getSimpleName() + " subNodeDeleted error, node:" + path + "/" + child, e);
            }
        }
        try {
            nodeChildrenChanged(currentChilds);
        } catch (Throwable e) {
            LogUtils.error(getClass().getSimpleName() + " nodeChildrenChanged error, node:" + path, e);
        }
    }

    /**
     * 子节点列表变化, 节点被删除时 childs 为 null. 默认不处理
     */
    public void nodeChildrenChanged(List<String> childs) {
    }

    /**
     * 本节点数据变化. 默认不处理
     */
    public void nodeDataChanged(Object data) {
    }

    /**
     * 本节点被删除. 默认不处理
     */
    public void nodeDeleted() {
    }

    /**
     * 子节点数据变化. 默认不处理
     */
    public void subNodeDataChanged(String node, Object data) {
    }

    /**
     * 子节点被删除. 默认注销该子节点的监听
     */
    public void subNodeDeleted(String node) {
        stopSubListener(node);
    }

    public String getPath() {
        return path;
    }

    public boolean isFirstInited() {
        return isFirstInit;
    }
}
