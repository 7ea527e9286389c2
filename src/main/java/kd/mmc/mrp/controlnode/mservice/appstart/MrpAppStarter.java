/*
 * Registers the MRP and CPS service implementations into the static fields of MrpInitializer when
 * the application starts. The other lifecycle methods return fixed values or do nothing.
 */
package kd.mmc.mrp.controlnode.mservice.appstart;

import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.mmc.mrp.controlnode.mservice.MRPRunnerSdkImpl;
import kd.mmc.mrp.controlnode.mservice.RunCPSServiceSdkImpl;
import kd.sdk.mmc.mrp.MrpInitializer;

/**
 * @Description: 服务启动入口
 */
public class MrpAppStarter implements AppStarter, Service {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public void start() {
        // Both fields are overwritten on every start() call, so a later start replaces the
        // instances an earlier one installed.
        MrpInitializer.iMRPRunnerSdk = new MRPRunnerSdkImpl();
        MrpInitializer.iRunCPSServiceSdk = new RunCPSServiceSdkImpl();
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        return false;
    }

}
