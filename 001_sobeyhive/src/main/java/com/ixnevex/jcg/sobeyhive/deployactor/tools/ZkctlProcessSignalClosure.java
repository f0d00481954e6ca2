/*
 * Thread body that, when started, stops the DaemonMaster held by a Zkctl.ProcessSignal.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.tools;

import com.ixnevex.jcg.sobeyhive.install.util.HasThread;

class ZkctlProcessSignalClosure extends HasThread {

    final Zkctl.ProcessSignal signal;

    ZkctlProcessSignalClosure(Zkctl.ProcessSignal signal) {
        this.signal = signal;
    }

    @Override
    public void run() {
        signal.daemonMaster.stop();
    }

}
