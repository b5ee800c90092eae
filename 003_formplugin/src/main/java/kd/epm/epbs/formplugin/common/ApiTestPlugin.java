/*
 * Provides a form, outside the production environment, for browsing and calling methods found by
 * ApiInfoUtils' annotation scan. The left tree has a root, one node per feature enum, class nodes
 * carrying ClassVO, and method leaves carrying MethodVO. Clicking a method leaf fills the
 * parameter and response tree grids and writes a JSON argument template into the paramvalue
 * editor. The test button reads the edited JSON, resolves class and method by reflection, converts
 * each argument and shows the return value or an "ERROR INFO:" text in jsonresult. The search box
 * and up/down arrows step through tree matches via TreeSearchHelper.
 */
package kd.epm.epbs.formplugin.common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.databind.JavaType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.apitest.utils.ApiInfoUtils;
import kd.epm.epbs.common.apitest.vo.ClassVO;
import kd.epm.epbs.common.apitest.vo.MethodVO;
import kd.epm.epbs.common.apitest.vo.ParameterVO;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreeContext;
import kd.epm.epbs.common.tree.TreeSearchHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class ApiTestPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * 缓存的树节点对象
     */
    protected static final String TREE_NODE_CACHE = "treenode_cache";
    /**
     * 缓存的选中的树节点
     */
    protected static final String SELECTED_TREE_NODE_CACHE = "selected_treenode_cache";

    /**
     * Tree entry grid with one row per parameter and nested rows for model fields. Its top-level
     * rows (pid 0) define the signature executeApi looks up.
     */
    private static final String PARAM_ENTITY = "pentryentity";

    /**
     * Tree entry grid describing the return type. Its first row's resptype decides whether a void
     * call is shown as SUCCESS.
     */
    private static final String RES_ENTITY = "rentryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 生产环境不加载接口树
        if( EnvTypeHelper.getCurrentEnvType() == EnvTypeHelper.EnvType.Product ){
            return;
        }
        // The test button starts disabled and is enabled only after a method leaf whose MethodVO
        // says it can be tested is clicked.
        this.getView().setEnable(false,"bar_test");
        this.initLeftTree();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("vectorap_up","vectorap_down");
        TreeView tree = getControl("treeviewap");
        tree.addTreeNodeClickListener(this);
        Search search = this.getControl("searchap");
        // Pressing enter searches the cached tree root for the typed text and lets the helper act
        // on the tree view.
        search.addEnterListener(event -> {
            new TreeSearchHelper(event.getText())
                    .search(AbstractTreeBuilder.getRootWithCache(tree), tree);
        });
    }

    protected void initLeftTree() {
        TreeView treeView = this.getControl("treeviewap");
        new AbstractTreeBuilder<TreeContext>() {
            @Override
            protected TreeNode createTreeNode() {
                Map<ApiTestFeatureEnum, List<ClassVO>> map = ApiInfoUtils.scanBusinessPackageClassWithApiTestAnnotation();
                // Node ids are the root "0", the enum name for features, the class name for
                // classes and the full method info for methods. treeNodeClick finds nodes again by
                // these ids.
                TreeNode root = new TreeNode("", "0", ResManager.loadKDString("分类","ApiTestPlugin_1","epm-epbs-formplugin"));
                map.forEach((feature,classes)->{
                    TreeNode treeNode = new TreeNode("0", feature.name(), feature.getBridge().loadKDString());
                    classes.forEach(classVO->{
                        TreeNode classNode = new TreeNode(treeNode.getId(), classVO.getName(), classVO.getDescription(),classVO);
                        classVO.getMethods().forEach(methodVO->{
                            // Method leaves take their class node as parent. treeNodeClick relies
                            // on this to read the ClassVO from the parent.
                            classNode.addChild(new TreeNode(classNode.getId(), methodVO.getFullMethodInfo(), methodVO.getDescription(),methodVO));
                        });
                        treeNode.addChild(classNode);
                    });
                    root.addChild(treeNode);
                });
                return root;
            }
        }.setContext(new TreeContext(treeView.getTreeState().getFocusNodeId()))
                .buildTree(treeView)
                .nodeClick();
    }


    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Vector)evt.getSource()).getKey();
        // Both arrows rebuild a helper from the current search key; only the direction flag
        // differs.
        if( "vectorap_up".equals(key) || "vectorap_down".equals(key)){
            Search search = getControl("searchap");
            TreeView treeView = getControl("treeviewap");
            TreeSearchHelper searchHelper = new TreeSearchHelper(search.getSearchKey());
            if("vectorap_up".equals(key)){
                searchHelper.setMoveUp();
            }else {
                searchHelper.setMoveDown();
            }
            searchHelper.search(AbstractTreeBuilder.getRootWithCache(treeView), treeView);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_test":
                // WriteMapNullValue keeps null entries in the output instead of dropping them.
                String result = JSONObject.toJSONString(executeApi(),
                        SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue);
                CodeEdit edit =this.getView().getControl("jsonresult");
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(RES_ENTITY,0);
                // A void method returns null. So when the first response row's type is void and
                // the output is not an error text, the editor shows "SUCCESS" instead of the raw
                // result.
                if(entryRowEntity!=null && "void".equals(entryRowEntity.getString("resptype")) && !result.contains("ERROR INFO:")){
                    edit.setText("\"SUCCESS\"");
                }else {
                    edit.setText(result);
                }
                break;
            case "bar_refresh":
                this.refresh();
                break;
            default:
        }
    }

    public void refresh() {
        this.initLeftTree();
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        String focusNodeId = (String)evt.getNodeId();
        TreeNode root = AbstractTreeBuilder.getRootWithCache((TreeView)evt.getSource());
        if( root != null ){
            TreeNode treeNode = root.getTreeNode(focusNodeId);
            // Only nodes that have data and no children go on. The root, feature nodes and class
            // nodes with methods clear the right panel and disable testing.
            if( treeNode.getData() == null || !CollectionUtils.isEmpty(treeNode.getChildren())){
                this.getModel().setValue("classname",null);
                this.getModel().setValue("methodname",null);
                this.getModel().setValue("methoddec",null);
                this.getModel().deleteEntryData(PARAM_ENTITY);
                this.getModel().deleteEntryData(RES_ENTITY);
                this.getView().setEnable(false,"bar_test");
                CodeEdit edit = getView().getControl("paramvalue");
                edit.setText("");
                CodeEdit jsonresult = getView().getControl("jsonresult");
                jsonresult.setText("");
                return;
            }
            TreeNode parentNode = root.getTreeNode(treeNode.getParentid());
            // Node data is read as a map and converted back into MethodVO; the parent's data is
            // converted into ClassVO the same way.
            MethodVO methodVO = JSONUtils.parseFormMap((Map)treeNode.getData(), MethodVO.class);
            // 刷新右侧参数信息
            this.refreshRightPanel(JSONUtils.parseFormMap((Map)parentNode.getData(), ClassVO.class),methodVO);
            this.getView().setEnable(methodVO.isCanTest(),"bar_test");
        }
    }

    /**
     * 刷新右侧参数信息
     */
    protected void refreshRightPanel(ClassVO classVO, MethodVO methodVO) {
        this.getModel().setValue("classname",classVO.getName());
        this.getModel().setValue("methodname",methodVO.getName());
        this.getModel().setValue("methoddec",methodVO.getDescription());
        this.getModel().deleteEntryData(PARAM_ENTITY);
        // Rows and the JSON template are built in one pass. Each top-level parameter appends a
        // root row and adds a key to the template in declaration order, which the LinkedHashMap
        // keeps.
        List<ParameterVO> parameters = methodVO.getParameterNames();
        Map<String,Object> param = new LinkedHashMap<>(parameters.size());
        Set<Integer> paramExpands = new HashSet<>(parameters.size());
        for(ParameterVO parameter : parameters ){
            createParamRow(parameter,-1,param,paramExpands);
        }
        TreeEntryGrid pentryentity = getView().getControl(PARAM_ENTITY);
        // Only rows recorded for model parameters, the ones with field children, are expanded.
        pentryentity.expand(paramExpands.stream().mapToInt(Integer::intValue).toArray());
        this.getView().updateView(PARAM_ENTITY);

        this.getModel().deleteEntryData(RES_ENTITY);
        ParameterVO returnModel = methodVO.getReturnParameter();
        Set<Integer> respExpands = new HashSet<>(16);
        this.createRespRow(returnModel,-1,respExpands);
        TreeEntryGrid rentryentity = getView().getControl(RES_ENTITY);
        rentryentity.expand(this.getModel().getEntryNextRows(RES_ENTITY,0,true));
        this.getView().updateView(RES_ENTITY);

        CodeEdit edit =this.getView().getControl("paramvalue");
        // Leaves that are exactly java.lang.String start as "", other leaves as null, and model
        // parameters as nested objects. For example, (String name, Page page with int size) gives
        // {"name":"","page":{"size":null}}.
        edit.setText(JSONObject.toJSONString(param,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue));
        CodeEdit jsonresult = getView().getControl("jsonresult");
        jsonresult.setText("");
    }

    private void createParamRow(ParameterVO parameter, int parentRow, Map<String,Object> param, Set<Integer> expands) {
        int row ;
        // A parentRow of -1 appends a top-level row. Otherwise the row is inserted as a child of
        // parentRow, and its returned index becomes the parent for deeper fields.
        if( parentRow == -1 ){
            row = this.getModel().createNewEntryRow(PARAM_ENTITY);
        }else {
            row = this.getModel().insertEntryRow(PARAM_ENTITY,parentRow);
        }
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(PARAM_ENTITY,row);
        dynamicObject.set("paramname",parameter.getName());
        dynamicObject.set("paramtype",parameter.getClassName());
        dynamicObject.set("paramexample",parameter.getExample());
        dynamicObject.set("paramdec",parameter.getDescription());
        dynamicObject.set("paramfullname",parameter.getFullClassName());
        // The child map is put into the parent map before recursing, so nested fields fill it in
        // place.
        if(parameter.isModel()){
            expands.add(row);
            List<ParameterVO> modelFields = parameter.getModelFields();
            HashMap<String,Object> childParam = new LinkedHashMap<>(modelFields.size());
            param.put(parameter.getName(),childParam);
            for(ParameterVO parameterVO : modelFields ){
                createParamRow(parameterVO,row,childParam,expands);
            }
        } else {
            if("java.lang.String".equals(parameter.getFullClassName())){
                param.put(parameter.getName(),"");
            } else {
                param.put(parameter.getName(),null);
            }
        }
    }

    private void createRespRow(ParameterVO returnModel, int parentRow, Set<Integer> expands) {
        // A null return parameter leaves the response grid empty and stops recursion for that
        // branch.
        if( returnModel == null ){
            return;
        }
        int row ;
        if( parentRow == -1 ){
            row = this.getModel().createNewEntryRow(RES_ENTITY);
        }else {
            row = this.getModel().insertEntryRow(RES_ENTITY,parentRow);
        }
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(RES_ENTITY,row);
        dynamicObject.set("respname",returnModel.getName());
        dynamicObject.set("resptype",returnModel.getClassName());
        dynamicObject.set("respexample",returnModel.getExample());
        dynamicObject.set("respdec",returnModel.getDescription());
        if(returnModel.isModel()){
            expands.add(row);
            List<ParameterVO> modelFields = returnModel.getModelFields();
            for(ParameterVO parameterVO : modelFields ){
                createRespRow(parameterVO,row,expands);
            }
        }
    }

    private Object executeApi() {
        try {
            String className = (String) this.getModel().getValue("classname");
            String methodName = (String) this.getModel().getValue("methodname");
            // Uses the model's classname and methodname values and rescans annotated classes. A
            // production environment, or a name pair with no testable method, fails as
            // NoSuchMethodException and ends as an ERROR INFO text.
            if (EnvTypeHelper.getCurrentEnvType() == EnvTypeHelper.EnvType.Product
                    || !isTestableMethod(className, methodName)) {
                throw new NoSuchMethodException(className + "." + methodName);
            }
            CodeEdit edit =this.getView().getControl("paramvalue");
            String paramValue = edit.getText();
            JSONObject paramJson = JSONObject.parseObject(paramValue);
            List<DynamicObject> paramCollection = new ArrayList<>(this.getModel().getEntryEntity(PARAM_ENTITY));
            // 只保留顶层参数行（在副本上，表格数据不变）
            paramCollection.removeIf(entry -> !IDUtils.equals(entry.getLong("pid"),0L));
            // Top-level rows in grid order give both the types for getDeclaredMethod and the JSON
            // key for each argument. The i-th row therefore pairs with the i-th declared
            // parameter.
            List<Class<?>> paramClassList = new ArrayList<>(paramCollection.size());
            List<String> paramNameList = new ArrayList<>(paramCollection.size());
            for(DynamicObject dynamicObject : paramCollection){
                String paramfullname = dynamicObject.getString("paramfullname");
                // Primitive type names map to primitive classes; all other names are loaded by
                // fully qualified name.
                Class<?> clazz = getBaseClassByName(paramfullname);
                paramClassList.add(clazz);
                paramNameList.add(dynamicObject.getString("paramname"));
            }
            Class<?>[] parameterTypes = paramClassList.toArray(new Class[0]);
            Object[] params = new Object[paramClassList.size()];
            Class<?> aClass = Class.forName(className);
            // instance stays null if the no-arg constructor is not accessible, and invoke is then
            // called with a null target. An InstantiationException goes to the outer catch.
            Object instance = null;
            try {
                instance = aClass.newInstance();
            } catch (IllegalAccessException e) {
                // 忽略
            }
            // getDeclaredMethod only sees methods declared on this class itself, not inherited
            // ones.
            Method method = aClass.getDeclaredMethod(methodName, parameterTypes);
            Parameter[] parameters = method.getParameters();
            for (int i = 0; i < parameters.length; i++) {
                Parameter parameter = parameters[i];
                Class<?> clazz = parameter.getType();
                ApiTestParam apiTestParam = parameter.getAnnotation(ApiTestParam.class);
                Type type = parameter.getParameterizedType();
                JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructType(type);
                Object param = paramJson.get(paramNameList.get(i));
                // A key missing from the JSON gives null, which String.valueOf turns into the text
                // "null". A String parameter then receives those four characters.
                String paramString = String.valueOf(param);
                if(clazz == String.class){
                    params[i]=paramString;
                }else {
                    Object realParam;
                    if (clazz == Date.class) {
                        // Without the annotation the format is yyyy-MM-dd. Text that does not
                        // match raises ParseException, which is reported as ERROR INFO.
                        String format = apiTestParam != null ? apiTestParam.dateTimeFormat() : "yyyy-MM-dd";
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        realParam = sdf.parse(paramString);
                    }else{
                        // Jackson gets the full generic type, so a List<Long> parameter is read as
                        // a list of longs.
                        realParam = JSONUtils.parse(paramString,javaType);
                    }
                    params[i]=realParam;
                }
            }
            return method.invoke(instance, params);
        } catch (NoSuchMethodException | ClassNotFoundException | InstantiationException
                | IllegalAccessException | IllegalArgumentException | ParseException e) {
            // Reflection and parse failures return their message prefixed with "ERROR INFO:", the
            // marker itemClick checks for.
            return "ERROR INFO:"+e.getMessage();
        } catch (InvocationTargetException e){
            // Exceptions thrown inside the called method are unwrapped, so the shown message is
            // the method's own.
            Throwable targetException = e.getTargetException();
            return "ERROR INFO:"+ targetException.getMessage();
        }
    }

    /**
     * Matches by class name and method name only. If any method with that name is testable, every
     * overload with that name passes.
     */
    private boolean isTestableMethod(String className, String methodName) {
        Map<ApiTestFeatureEnum, List<ClassVO>> map = ApiInfoUtils.scanBusinessPackageClassWithApiTestAnnotation();
        for (List<ClassVO> classes : map.values()) {
            for (ClassVO classVO : classes) {
                if (!Objects.equals(classVO.getName(), className)) {
                    continue;
                }
                for (MethodVO methodVO : classVO.getMethods()) {
                    if (Objects.equals(methodVO.getName(), methodName) && methodVO.isCanTest()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Class<?> getBaseClassByName(String typeName) throws ClassNotFoundException {
        // Class.forName does not resolve primitive names, so they are mapped by hand. For example,
        // "int" returns int.class, while "java.lang.Integer" goes to forName.
        switch (typeName) {
            case "boolean":
                return boolean.class;
            case "byte":
                return byte.class;
            case "short":
                return short.class;
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "char":
                return char.class;
            case "float":
                return float.class;
            case "double":
                return double.class;
            default:
                return Class.forName(typeName);
        }
    }

}
