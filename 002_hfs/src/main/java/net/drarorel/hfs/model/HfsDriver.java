/*
 * Holds one client setup: the server ip and port, plus the app id, name and key used for sign-in.
 * Lombok generates the getters and a constructor taking the fields in declared order.
 */
package net.drarorel.hfs.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * <p/>
 * Description: 环保库连接及应用配置
 */
@Getter
@AllArgsConstructor
public class HfsDriver {

    private String ip;

    private int port;

    private int appId;

    private String appName;

    private String appKey;
}
