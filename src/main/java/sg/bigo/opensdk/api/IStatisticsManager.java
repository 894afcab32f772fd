package sg.bigo.opensdk.api;

import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent;

import app.event.Event;
import app.stat.core.StatManager;

/**
 * 监控业务类
 */
public interface IStatisticsManager {

    /**
     * 马上上报实时事件
     *
     * @param event 实时事件
     */
    void notifyEventImmediately(ImmediateLibOpenEvent event);

    /**
     * 缓存事件，稍后上报。
     *
     * @param event 等待装配的事件
     */
    void notifyEvent(Event event);

    /**
     * 获取当前时间累计频道花费时间
     *
     * @return 当前时间累计频道花费时间
     */
    int getElapsedTsFromJoinChannel();

    /**
     * 抓DUMP
     */
    void dump(StringBuilder sb);

    /**
     * 获取 {@link StatManager}
     *
     * @return {@link StatManager}
     */

    StatManager getStatManager();

    /**
     * 设置上报的url
     *
     * @param reportUrl reportUrl
     */
    void setReportUrl(String reportUrl);
}
