/*
 * Fills the role management list's show parameters before it opens. It works out which
 * applications and models the current user may manage and passes them on as custom parameters. It
 * also sets fixed form ids, the EPM model dimension, and flags that hide tabs and make the role
 * type required. preOpenForm calls getAppNums first, which also writes the admin flag, the
 * no-permission tip and the model ID filters, then sets the rest before handing over to the base
 * class.
 */
package kd.epm.epbs.formplugin.permission.fun;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.business.bd.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.AppUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description	角色管理列表
 */
public class RoleManagementListPlugin extends AbstractListPlugin {

	//给用户分配角色
	private static final String PERLEFTFORMID = "formShowParm_RoleAssignFormName_left";
	//给角色分配用户
	private static final String PERRIGHTFORMID = "formShowParm_RoleAssignFormName_right";

	//隐藏字段权限页签
	private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
	//隐藏数据权限页签
	private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
	//维度对象到用户
	private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
	//用户到维度对象
	private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
	//隐藏未分配用户复选框
	private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
	//是否必输用户角色类型
	private static final String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";

	public final static List<String> FSP_DIM_LIST = Lists.newArrayList("DIM_BCM_MODEL","DIM_EPM_MODEL");

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Must run first: besides returning the app numbers, it writes the tip, admin flag and
		// model filters onto the same show parameter.
		Collection<String> appNums = getAppNums(e);
		e.getFormShowParameter().setCustomParam(PERLEFTFORMID, "epbs_perm_roleorguser");
		e.getFormShowParameter().setCustomParam(PERRIGHTFORMID, "epbs_perm_roleuserorg");

		// Comma-joined, so a single app gives just its number and the default branch gives an
		// empty string.
		e.getFormShowParameter().setCustomParam("FormShowParam_appNum", String.join(",", appNums));

		e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EPM_MODEL");

		// Each flag is passed as the string "true", not as a Boolean.
		e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, Boolean.TRUE.toString());
		e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, Boolean.TRUE.toString());
		e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL, Boolean.TRUE.toString());
		e.getFormShowParameter().setCustomParam(FSP_ROLETYPE_MUSTINPUT, Boolean.TRUE.toString());

		// Called last, so the base handler sees every custom parameter already in place.
		super.preOpenForm(e);
	}

	private Collection<String> getAppNums(PreOpenFormEventArgs e) {
		String appId = e.getFormShowParameter().getAppId();
		AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(appId);
		boolean isAdmin= true;
		Set<Long> modelScope = null;
		Collection<String> appNums;
		switch (appType){
			case RPT:
				appNums = Lists.newArrayList(appId);
				// The user's limited models in this app and in CM are merged, and the user counts
				// as admin only if that union is non-empty.
				modelScope = ModelPermHelper.getLimitedModelListByUser(AppModelEnum.getByNumber(appId), false, false);
				modelScope.addAll(ModelPermHelper.getLimitedModelListByUser(AppModelEnum.CM, false,false));
				isAdmin  = CollectionUtils.isNotEmpty(modelScope);
				break;
			case EPBS:
				// All apps from the metadata cache except RPT, with models merged across them;
				// isAdmin stays true on this path.
				appNums = AppUtils.getAppNumsByMetadataCache();
				appNums.remove(AppTypeEnum.RPT.getAppNum());
				modelScope = Sets.newHashSet();
				for(String appNum:appNums)
					modelScope.addAll(ModelPermHelper.getLimitedModelListByUser(AppModelEnum.getByNumber(appNum), false,false));
				// Moves EPBS to the front: for [x, epbs, y], indexes 1 and 0 swap to give [epbs,
				// x, y].
				Collections.swap((List)appNums, ((List) appNums).indexOf(AppTypeEnum.EPBS.getAppNum()), 0);
				break;
			default:
				// Other app types get no apps and no model scope, and stay admin.
				appNums = Collections.emptyList();
		}

		// The tip is null for admins and the localized no-permission text otherwise.
		String tip = isAdmin ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作","RoleManagementListPlugin_1","epm-epbs-formplugin", new Object[0]);
		e.getFormShowParameter().setCustomParam("formShowParm_show_unableInfo",tip);
		e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser",Boolean.toString(isAdmin));
		// Filters are written only when some model was found; otherwise both parameters stay
		// unset.
		if(null != modelScope && CollectionUtils.isNotEmpty(modelScope)){
			// IDs become strings, sent as a JSON array for the custom filter and comma-joined for
			// the dimension objects; set order is not fixed.
			Set<String> set  = modelScope.stream().map(v->v.toString()).collect(Collectors.toSet());
			e.getFormShowParameter().setCustomParam("CustomFilter_DimObjIds", SerializationUtils.toJsonString(set));
			e.getFormShowParameter().setCustomParam("FormShowParam_dimensionObjIds",  String.join(",", set));
		}

		return appNums;
	}
}
