/*
 * An immutable pair of a target form id and a permission item id, fixed by the constructor and
 * only read afterwards.
 */
package kd.epm.epbs.business.permission.model;

public class PermItemBean {

	private String tarFormId;
	
	private String permItemId;
	
	public PermItemBean(String tarFormId,String permItemId) {
		this.tarFormId = tarFormId;
		this.permItemId = permItemId;
	}

	public String getTarFormId() {
		return tarFormId;
	}

	public String getPermItemId() {
		return permItemId;
	}
}
