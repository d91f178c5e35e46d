/*
 * Extends the log4j configurator only to expose setting the log file path; every other setting
 * keeps the configurator's defaults.
 */
package vc.foodie.zmsoft.cashier.utils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * log4j配置，其余设置沿用LogConfigurator
 */
public class LogConfig extends LogConfigurator {

    /**
     * 设置日志文件路径
     */
    public void setLogFileName(String fileName) {
        setFileName(fileName);
    }
}
