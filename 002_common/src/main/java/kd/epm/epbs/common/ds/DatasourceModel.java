package kd.epm.epbs.common.ds;

import java.io.Serializable;

/**
 * 多维数据源：连接地址及（加密存储的）用户名、密码
 */
public class DatasourceModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String address;
    private final String username;
    private final String password;

    public DatasourceModel(String address, String username, String password) {
        this.address = address;
        this.username = username;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
