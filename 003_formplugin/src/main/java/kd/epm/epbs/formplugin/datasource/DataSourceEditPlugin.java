/*
 * Backs the data source edit form. For a new record it fills in defaults. When editing, it shows
 * the stored credentials decrypted, and it locks the fields once any application model refers to
 * the data source. It also tests the connection on demand. Before any operation it rebuilds the
 * connection address from the server address and port, and on save it encrypts the username and
 * password. After a successful save it clears the cache for the saved ids, logs each saved record
 * by number and name, and closes the form; a failed save logs a generic failure.
 */
package kd.epm.epbs.formplugin.datasource;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.OperationLogUtil;

public class DataSourceEditPlugin extends AbstractBasePlugIn {

    private static final String SERVERADDRESS = "serveraddress";
    private static final String DATACONNECT = "dataconnect";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    @Override
    public void initialize() {
        // Toolbar item clicks go to itemClick, which only defers to the base class. The test
        // button is registered as a plain click control, so its handling lives in click.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("baritemtest");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // checktest shows its own success, failure or missing-field notification. The log entry
        // below is written only after a successful connection.
        if ("baritemtest".equals(key)) {
            String number = (String.valueOf(this.getModel().getDataEntity().get(NUMBER)));
            Object name = this.getModel().getDataEntity().get(NAME);
            // The connection string, username and password are passed as text. checktest also
            // reads the server address itself, and it returns false when any of these is empty or
            // the server does not answer, which ends the handler with no log entry.
            if (!checktest(number, String.valueOf(this.getModel().getValue(DATACONNECT)), String.valueOf(this.getModel().getValue("username")),
                String.valueOf(this.getModel().getValue("password")))) {
                return;
            }

            if (number != null && name != null) {
                OperationLogUtil.writeLog(this.getView().getEntityId(), ResManager.loadKDString("验证", "DataSourceEditPlugin_0", "epm-epbs-formplugin", new Object[0]), String.format(
                    ResManager.loadKDString("%1$s %2$s，验证成功", "DataSourceEditPlugin_1", "epm-epbs-formplugin", new Object[0]), number, name));
            } else {
                OperationLogUtil.writeLog(this.getView().getEntityId(), ResManager.loadKDString("验证", "DataSourceEditPlugin_0", "epm-epbs-formplugin", new Object[0]),
                    ResManager.loadKDString("验证成功", "DataSourceEditPlugin_2", "epm-epbs-formplugin", new Object[0]));
            }

        }

    }

    //操作后
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        boolean isSuccess = afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess();
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (isSuccess) {
                List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                // Cache entries are cleared for exactly the primary keys the save reported as
                // successful, before any log entry is written.
                DataConnectCacheUtil.clearDataSourceCache(successPkIds);
                // Number and name for the log come from storage rather than from the form, giving
                // one log entry per saved id.
                DynamicObject[] savedDataSources = BusinessDataServiceHelper.load("epbs_datasource",
                    "number,name",
                    new QFilter[] {
                        new QFilter("id", "in", successPkIds)
                    });
                for (DynamicObject dynamicObject : savedDataSources) {
                    Object number = dynamicObject.get("number");
                    Object name = dynamicObject.get("name");
                    OperationLogUtil.writeLog(this.getView().getEntityId(), ResManager.loadKDString("新增保存", "DataSourceEditPlugin_3", "epm-epbs-formplugin", new Object[0]), String.format(
                        ResManager.loadKDString("%1$s %2$s，新增保存成功", "DataSourceEditPlugin_4", "epm-epbs-formplugin", new Object[0]), number, name));

                }
                // The form closes only on success; after a failed save it stays open.
                this.getView().close();
            } else {
                OperationLogUtil.writeLog(this.getView().getEntityId(), ResManager.loadKDString("新增保存", "DataSourceEditPlugin_3", "epm-epbs-formplugin", new Object[0]),
                    ResManager.loadKDString("新增保存失败", "DataSourceEditPlugin_5", "epm-epbs-formplugin", new Object[0]));
            }
        }

    }

    //赋予初始值
    @Override
    public void beforeBindData(EventObject e) {
        // The show parameter is cast to BaseShowParameter to reach the primary key of the opened
        // record, which checkquote needs outside the add case.
        BaseShowParameter base = (BaseShowParameter) this.getView().getFormShowParameter();

        //  新增状态
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            this.getModel().setValue("accountnumber", RequestContext.get().getTenantCode());
            this.getModel().setValue("accountid", RequestContext.get().getAccountId());
            // Clearing the changed flag keeps these two defaults from counting as user edits.
            this.getModel().setDataChanged(false);
        } else {
            boolean exist = checkquote(base.getPkId());
            if (exist) {
                // When any application model refers to this data source, saving and every
                // connection field are disabled, so none of its connection settings can be changed
                // here; the changed flag is reset as in the add case.
                this.getView().setEnable(false, "baritemsave", "number", "name", "description", SERVERADDRESS, "port", "username", "password");
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String username = (String) this.getModel().getValue("username");
        String password = (String) this.getModel().getValue("password");
        // Stored credentials are decrypted only when editing an existing record, and empty values
        // are left untouched. The changed flag is reset so the decryption itself is not seen as an
        // edit.
        if (status == OperationStatus.EDIT) {
            if (StringUtils.isNotEmpty(username)) {
                this.getModel().setValue("username", EncryptUtils.aesDecrypt(username));
            }
            if (StringUtils.isNotEmpty(password)) {
                this.getModel().setValue("password", EncryptUtils.aesDecrypt(password));
            }
            this.getModel().setDataChanged(false);
        }
    }

    //测试连接
    private boolean checktest(String number, String connect, String username, String password) {
        String serverAddress = (String) this.getModel().getValue(SERVERADDRESS);
        // All four values must be non-empty. Otherwise the missing-field tip is shown and false is
        // returned without any connection attempt.
        if (!StringUtils.isEmpty(connect) && !StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)
            && !StringUtils.isEmpty(serverAddress)) {
            long id = this.getModel().getDataEntity().getLong("id");
            // checkDataSource is called with the number only for a record that already has an id;
            // an unsaved record, whose id is 0, skips it.
            if (id != 0) {
                DataConnectCacheUtil.checkDataSource(number);
            }
            //连接新的数据源
            password = EncryptUtils.aesDecrypt(password);
            // Both credentials go through aesDecrypt before the online test, matching the
            // encrypted form that beforeDoOperation writes on save.
            boolean isonline = OlapManagerHelper.testIsOnline(new DatasourceModel(connect, EncryptUtils.aesDecrypt(username), password));
            //提示成功
            if (isonline) {
                this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DataSourceEditPlugin_7", "epm-epbs-formplugin", new Object[0]));
            } else {
                //提示失败
                this.getView().showTipNotification(ResManager.loadKDString("连接失败。", "DataSourceEditPlugin_8", "epm-epbs-formplugin", new Object[0]));
            }
            return isonline;
        }
        this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。", "DataSourceEditPlugin_6", "epm-epbs-formplugin", new Object[0]));
        return false;
    }

    /**
     * 查询数据源是否被引用
     */
    private boolean checkquote(Object dataSourceId) {
        QFilter qf = new QFilter("datasource", "=", dataSourceId);

        // Entity numbers are gathered into a set, so an entity shared by several model enum
        // entries is queried only once.
        Set<String> appModelEntityNumber = ModelUtil.getAppModelByEnum().stream().map(e -> e.getModelEntity()).collect(Collectors.toSet());

        for (String entityNumber : appModelEntityNumber) {
            // Entities with an empty number are skipped. The loop returns true at the first entity
            // holding a row whose datasource field equals the given id, and false if none does.
            if (StringUtils.isNotEmpty(entityNumber) && QueryServiceHelper.exists(entityNumber, qf.toArray())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String serveraddress = String.valueOf(this.getModel().getValue(SERVERADDRESS));
        String port = String.valueOf(this.getModel().getValue("port"));
        if (StringUtils.isNotEmpty(serveraddress) && StringUtils.isNotEmpty(port)) {
            // The address is rebuilt before every operation from http, the server address, a
            // colon, the port and a fixed olap web service path. For example, port 8080 gives an
            // address with :8080 right before that path.
            this.getModel()
                .setValue(DATACONNECT, "http://" + serveraddress + ":" + port + "/bos-olap-webserver/services/httpolap");
        }
        // Credentials are stored AES-encrypted. A value already encrypted by an earlier save attempt
        // of this form is decrypted first, so it is not encrypted twice.
        if (args.getSource() instanceof Save) {
            for (String key : new String[] {"username", "password"}) {
                this.getModel().setValue(key, EncryptUtils.aesEncrypt(EncryptUtils.aesDecrypt((String) this.getModel().getValue(key))));
            }
        }
    }
}
