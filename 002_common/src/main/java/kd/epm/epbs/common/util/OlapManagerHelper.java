/*
 * Creates OLAP connections for a cube and checks whether a datasource record is reachable, with
 * the methods marked by the ApiTest annotations under the data source feature. The connections it
 * returns are not opened.
 */
package kd.epm.epbs.common.util;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.ds.DatasourceModel;

@ApiTest(value = "多维数据源管理", feature = ApiTestFeatureEnum.DATA_SOURCE)
public class OlapManagerHelper {

	@ApiTestMethod("获取Olap连接")
	public static OlapConnection getOlapConnection(@ApiTestParam("Cube编码") String cubeNum){
		return new OlapConnectionBuilderWrapper(cubeNum).getOlapConnection();
	}

	@ApiTestMethod("获取Olap连接")
	public static OlapConnection getOlapConnection(@ApiTestParam("Cube编码") String cubeNum,
												   @ApiTestParam("体系ID") Long modelId){
		OlapConnectionBuilderWrapper wrapper = new OlapConnectionBuilderWrapper(cubeNum);
		wrapper.setModelId(modelId);
		return wrapper.getOlapConnection();
	}

	/**
	 * Opens a connection to ds with catalog olapTestCube and sends a create-cube command for that
	 * name. Any exception, whether from opening or from executing, makes it return false. The
	 * finally block closes the connection whenever one was created.
	 */
	public static boolean testIsOnline(DatasourceModel ds){//判断连接是否可用
		boolean flag = true;

		MetadataCommandInfo  cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setMetadataType(MetadataTypes.Cube);
		cmd.setName("olapTestCube");
		OlapConnection conn = null;
		try{
			OlapConnectionBuilderWrapper wrapper = new OlapConnectionBuilderWrapper("olapTestCube");
			conn = wrapper.getOlapConnection(ds);
			conn.Open();
			OlapCommand olapCommand = new OlapCommand(conn, cmd);
			olapCommand.executeNonQuery();
		}catch(Exception e){
			flag = false;
		}finally {
			if(conn!=null){
				conn.Close();
			}
		}
		return flag;
	}

}
