/*
 * Saves, updates, deletes and reads asset records kept as graph nodes, checking incoming maps
 * against the class pool and an asset class group before writing through the DB service. Incoming
 * records arrive grouped by type name; accepted records are stamped with that type under the key
 * returned by getCLSID, filtered through DetectError, saved, and then their ids are re-indexed and
 * product mappings regenerated. Node lookups go through queryNode with field:value strings whose
 * values pass through escapeQuery. The same class also turns the single asset root's subtree into
 * nested maps for tree views, between crossAccess and resAccess calls.
 */
package com.norratec.service;

import com.noah.control.IService;
import com.uinv.base.business.IDBService;
import com.uinv.base.pool.IPoolService;
import com.uinv.base.service.IMoonService;
import com.uinv.base.service.Neo4jTools;
import com.uinv.manage.business.interfaces.IBaseMatrix;
import com.uinv.manage.domain.product.Product;
import com.uinv.utils.Log;
import com.uinv.utils.MException;
import com.uinv.utils.Return;
import com.uinv.utils.json.JSON;
import com.user.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.neo4j.graphdb.Node;
import org.springframework.beans.factory.annotation.Autowired;

public class Assets implements IAssets {
	
	/**
	 * Performs the writes (saveOrUpdateCI, updateCoverCis, deleCi), the index rebuilds that follow
	 * them, and supplies the asset class group list.
	 */
	@Autowired
	IDBService dbservice;
	
	/**
	 * Supplies the class pool (type name to its settings map, which holds the name of the id field
	 * under "_ID_") and the key that stores a record's type.
	 */
	@Autowired
	IPoolService poolservice;
	
	/**
	 * Runs the field:value node queries used for every existence and type check in this class.
	 */
	@Autowired
	IMoonService mService;
	
	@Autowired
	Product sProduct;
	
	@Autowired
	IService model;
	
	@Autowired
	IBaseMatrix matrix;
	
	@Autowired
	AccessService accessService;
	
	/**
	 * The constant names are written into, and queried from, the data-source property, so they
	 * split saved data into two sets that can be wiped independently.
	 */
	private enum others{
		OTHERS,SPECIAL;
	}

	@Override
	public Return saveAssets(Map<String,Object> map) {
		// Defaults to add mode, so no existing data source is deleted first.
		return saveAssets(true,map);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Return saveAssets(boolean isAdd,Map<String,Object> map) {
		Return ret = new Return();
		try {
			//获取资产类型组,类型池与类型属性名
			List<String> group = dbservice.getClassGroup("\u8D44\u4EA7");
			Map classPool = poolservice.getClassPool();
			String innerType = poolservice.getCLSID();
			//检查传入数据非资产类型/类型重复
			Map<String,Object> onePhaseMap = DetectError.detectAssets(map, group);
			List<Map> onePhaseList = new ArrayList<Map>();
			if(onePhaseMap.size()>0){
				Iterator it = onePhaseMap.keySet().iterator();
				while(it.hasNext()){
					String key = it.next().toString();
					List<Map> list = (List<Map>)map.get(key);
					for(Map m : list){
						// Stamps each record with its type so detectData and the id lookup further
						// down can find its class settings.
						m.put(innerType, key);
					}
					onePhaseList.addAll(list);
				}
			}else{
				// With no accepted type, a group configuration error ends the call early, reported
				// through Success with the error text.
				List geList = DetectError.getGroupErrorList();
				if(geList.size()>0){
					String es = "\u914D\u7F6E\u9519\u8BEF:[\u8D44\u4EA7\u914D\u7F6E\u8868]\u7684group\u4E0B\u7684[\u8D44\u4EA7]\u9879\u6CA1\u6709\u914D\u7F6E\u4EE5\u4E0B"+
							JSON.encodeByDefault(geList)+"\u5C5E\u6027";
					ret.Success(es);
					return ret;
				}
			}
			//检查传入数据的数据类型/必填属性
			List<Map> saveList =DetectError.detectData(onePhaseList,classPool,innerType);
			
			if(saveList.size()>0){
				// Replace mode wipes all data tagged OTHERS, then merges the new records through
				// mixGoldData; add mode instead passes them through filterVisioDataToUser with the
				// "assets" tag.
				if(!isAdd){
					//删除整个数据源
					delDataSource(others.OTHERS.toString());
					//混合采集和非采集数据
					saveList = matrix.mixGoldData(saveList);
				}else{
					//过滤一次Visio与数据库冲突的
					saveList = matrix.filterVisioDataToUser(saveList,"assets");
				}
				List<String> rebList = new ArrayList<String>();
				// Strips the two bookkeeping keys before saving and collects each record's id,
				// read from the field named by its class's "_ID_" setting; a record whose type is
				// missing from the pool or which lacks that field ends the call in the catch.
				for(Map m : saveList){
					if(m.containsKey("$id$")){
						m.remove("$id$");
					}
					if(m.containsKey("\u63A8\u9001\u7C7B\u578B")){
						m.remove("\u63A8\u9001\u7C7B\u578B");
					}
					String t = m.get(innerType).toString();
					Map tPool = (Map)classPool.get(t);
					String _ID_ = tPool.get("_ID_").toString();
					rebList.add(m.get(_ID_).toString());
				}
				// The save must come before the rebuild so the index is rebuilt from the stored
				// values of exactly these ids.
				dbservice.saveOrUpdateCI(saveList);
				//重建节点索引
				dbservice.rebuildCIs_R(rebList);
				// The mapping is fetched before auto() runs, so userProduct receives the mapping
				// as it was returned at that point.
				Map mappingMap = sProduct.getMapping();
				//自动生成映射列表
				sProduct.auto();
				//用户映射任务
				if(mappingMap!=null){
					sProduct.userProduct(mappingMap);
				}
				Log.single.iLog("\u6210\u529F\u4FDD\u5B58["+saveList.size()+"]\u6761\u6570\u636E");
				// Error lists are read back statically from DetectError after the detect calls, so
				// this method relies on those calls having just filled them; rejected records turn
				// a full success into a partial one.
				List eList = DetectError.getErrorList();
				//将配置表中缺少的项目放进返回数据中
				List geList = DetectError.getGroupErrorList();
				if(eList.size()>0){
					if(geList.size()>0){
						String es = "\u914D\u7F6E\u9519\u8BEF:[\u8D44\u4EA7\u914D\u7F6E\u8868]\u4E2D\u6CA1\u6709\u914D\u7F6E\u4EE5\u4E0B"+
								JSON.encodeByDefault(geList)+"\u5C5E\u6027";
						eList.add(es);
					}
					ret.Success("\u6210\u529F\u4FDD\u5B58["+saveList.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u8981\u6C42\u6570\u636E\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByDefault(eList));
					return ret;
				}
				ret.Success("\u6210\u529F\u4FDD\u5B58["+saveList.size()+"]\u6761\u6570\u636E");
				return ret;
			}
			// Reached when nothing survived validation; the result is an Error listing the
			// per-record reasons plus any group configuration problem.
			List eList = DetectError.getErrorList();
			List geList = DetectError.getGroupErrorList();
			if(geList.size()>0){
				String es = "\u914D\u7F6E\u9519\u8BEF:[\u8D44\u4EA7\u914D\u7F6E\u8868]\u4E2D\u6CA1\u6709\u914D\u7F6E\u4EE5\u4E0B"+
						JSON.encodeByDefault(geList)+"\u5C5E\u6027";
				eList.add(es);
			}
			ret.Error("\u5B58\u50A8\u6570\u636E\u5931\u8D25,\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByDefault(eList));
			return ret;
		} catch (Exception e) {
			ret.Error(e.getMessage());
			Log.single.eLog(e);
		}
		return ret;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Return saveOthers(boolean isAdd,Map<String,Object> map){
		Return ret = new Return();
		try {
			Map classPool = poolservice.getClassPool();
			String innerType = poolservice.getCLSID();
			List<Map> onePhaseList = new ArrayList<Map>();
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				String key = it.next().toString();
				List<Map> list = (List<Map>)map.get(key);
				for(Map m : list){
					m.put(innerType, key);
					m.put("_\u6570\u636E\u6E90_", others.SPECIAL.toString());
				}
				onePhaseList.addAll(list);
			}
			//检查传入数据的数据类型/必填属性
			List<Map> saveList =DetectError.detectData(onePhaseList,classPool,innerType);
			if(saveList.size()>0){
				// Replace mode deletes only SPECIAL-tagged data, and only once at least one record
				// has passed validation; no mix or filter step is applied here.
				if(!isAdd){
					//删除原有数据
					delDataSource(others.SPECIAL.toString());
				}
				List<String> rebList = new ArrayList<String>();
				for(Map m : saveList){
					if(m.containsKey("$id$")){
						m.remove("$id$");
					}
					String t = m.get(innerType).toString();
					Map tPool = (Map)classPool.get(t);
					String _ID_ = tPool.get("_ID_").toString();
					rebList.add(m.get(_ID_).toString());
				}
				dbservice.saveOrUpdateCI(saveList);
				//重建节点索引
				dbservice.rebuildCIs_R(rebList);
				Map mappingMap = sProduct.getMapping();
				//生成自动映射列表
				sProduct.auto();
				//用户映射任务
				if(mappingMap!=null){
					sProduct.userProduct(mappingMap);
				}
				Log.single.iLog("\u6210\u529F\u4FDD\u5B58["+saveList.size()+"]\u6761\u6570\u636E");
				List eList = DetectError.getErrorList();
				//将配置表中缺少的项目放进返回数据中
				List geList = DetectError.getGroupErrorList();
				if(eList.size()>0){
					if(geList.size()>0){
						String es = "\u914D\u7F6E\u9519\u8BEF:[\u8D44\u4EA7\u914D\u7F6E\u8868]\u4E2D\u6CA1\u6709\u914D\u7F6E\u4EE5\u4E0B"+
								JSON.encodeByDefault(geList)+"\u5C5E\u6027";
						eList.add(es);
					}
					ret.Success("\u6210\u529F\u4FDD\u5B58["+saveList.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u8981\u6C42\u6570\u636E\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByDefault(eList));
					// Unlike saveAssets, the outcome is also written to the debug log.
					Log.single.dLog("\u6210\u529F\u4FDD\u5B58["+saveList.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u8981\u6C42\u6570\u636E\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByDefault(eList));
					return ret;
				}
				ret.Success("\u6210\u529F\u4FDD\u5B58["+saveList.size()+"]\u6761\u6570\u636E");
				Log.single.dLog("\u6210\u529F\u4FDD\u5B58["+saveList.size()+"]\u6761\u6570\u636E");
				return ret;
			}
			List eList = DetectError.getErrorList();
			List geList = DetectError.getGroupErrorList();
			if(geList.size()>0){
				String es = "\u914D\u7F6E\u9519\u8BEF:[\u8D44\u4EA7\u914D\u7F6E\u8868]\u4E2D\u6CA1\u6709\u914D\u7F6E\u4EE5\u4E0B"+
						JSON.encodeByDefault(geList)+"\u5C5E\u6027";
				eList.add(es);
			}
			ret.Error("\u5B58\u50A8\u6570\u636E\u5931\u8D25,\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByDefault(eList));
			Log.single.eLog("\u5B58\u50A8\u6570\u636E\u5931\u8D25,\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByDefault(eList));
			return ret;
		} catch (Exception e) {
			ret.Error(e.getMessage());
			Log.single.eLog(e);
		}
		return ret;
	}
	
	@SuppressWarnings("rawtypes")
	private void delDataSource(String type) throws Exception{
		try{
			List<Node> nodes = mService.queryNode("_\u6570\u636E\u6E90_"+":"+type.toUpperCase());
			if(nodes.size()>0){
				dbservice.deleCiTerm("_\u6570\u636E\u6E90_"+":"+type.toUpperCase());
			}
			return;
		}catch(Exception e){
			Log.single.eLog(e);
			throw new MException("[\u5220\u9664{"+"0"+"}\u6570\u636E\u6E90\u5F02\u5E38]:"+"\u8BF7\u5C1D\u8BD5\u5237\u65B0\u9875\u9762\u91CD\u65B0\u4E0A\u4F20{n}['"+
					type.toUpperCase()+"']");
		}
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Return updateAssets(List<Map> list){
		Return ret = new Return();
		List eList = new ArrayList();
		try{
			Map classPool = poolservice.getClassPool();
			String clsId = poolservice.getCLSID();
			List<String> group = dbservice.getClassGroup("\u8D44\u4EA7");
			
			Map upMap = new HashMap();
			List<String> rebList = new ArrayList<String>();
			for(Map m : list){
				// A record without the type key throws here and the whole call ends in the catch,
				// so no record from this list is updated.
				String userType = m.get(clsId).toString();
				if(classPool.containsKey(userType)&group.contains(userType)){
					Map tMap = (Map)classPool.get(userType);
					String _ID_ = tMap.get("_ID_").toString();
					if(m.containsKey(_ID_)){
						String ci = m.get(_ID_).toString();
						// Nodes are always looked up through the "_ID_" property, whatever field
						// name the class pool gives for the id in the incoming record.
						List<Node> nodes = mService.queryNode("_ID_"+":"+escapeQuery(ci));
						if(nodes.size()>0){
							Map map = Neo4jTools.node2map(nodes.get(0));
							String dbType = String.valueOf(map.get(clsId));
							if(dbType.equals(userType)){
								// Keyed by id, so of two records with the same id only the later
								// one is kept, although both ids are added to rebList.
								upMap.put(ci, m);
								rebList.add(ci);
							}else{
								String str = "\u6570\u636E\u9519\u8BEF:\u6570\u636E\u5E93\u4E2D["+ci+"]\u6B64\u9879\u6570\u636E\u7684" +
										"'\u63A8\u9001\u7C7B\u578B'\u4E3A"+dbType+"";
								Log.single.dLog(str);
								eList.add(str);
							}
						}else{
							String str = "\u6570\u636E\u9519\u8BEF:\u6570\u636E\u5E93\u4E2D\u4E0D\u5B58\u5728["+ci+"]\u6B64\u9879\u6570\u636E," +
									"\u4E0D\u80FD\u66F4\u65B0,\u8BF7\u5148\u4FDD\u5B58";
							Log.single.dLog(str);
							eList.add(str);
						}
					}else{
						String str = "\u6570\u636E\u9519\u8BEF:["+JSON.encodeByDefault(m)+"]\u6B64\u9879\u6570\u636E\u7F3A\u5C11["+_ID_+"]\u552F\u4E00\u7F16\u53F7";
						Log.single.dLog(str);
						eList.add(str);
					}
				}else{
					String str = "\u914D\u7F6E\u9519\u8BEF:[\u8D44\u4EA7\u914D\u7F6E\u8868]\u4E2D\u7F3A\u5C11["+userType+"]\u7C7B\u578B\u914D\u7F6E";
					Log.single.dLog(str);
					eList.add(str);
				}
			}
			// Writes and re-indexes only when at least one record qualified; otherwise the Error
			// text is just the encoded reason list.
			if(upMap.size()>0){
				dbservice.updateCoverCis(upMap);
				dbservice.rebuildCIs_R(rebList);
				Log.single.iLog("\u6210\u529F\u66F4\u65B0["+upMap.size()+"]\u6761\u6570\u636E");
				if(eList.size()>0){
					ret.Success("\u6210\u529F\u66F4\u65B0["+upMap.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u66F4\u65B0\u8981\u6C42\u539F\u56E0\u5982\u4E0B:"
							+JSON.encodeByDefault(eList));
				}else{
					ret.Success("\u6210\u529F\u66F4\u65B0["+upMap.size()+"]\u6761\u6570\u636E");
				}
			}else{
				ret.Error(JSON.encodeByDefault(eList));
			}
		}catch(Exception e){
			ret.Error(e.getMessage());
			Log.single.eLog(e);
		}
		return ret;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Return deleteAssets(Map<String,Object> map){
		Return ret = new Return();
		try{
			String type = map.get("_TYPE_").toString();
			List<String> group = dbservice.getClassGroup("\u8D44\u4EA7");
			String innerType = poolservice.getCLSID();
			if(!group.contains(type)){
				throw new Exception("pool\u4E2D"+"\u4E0D"+"\u5B58\u5728"+type);
			}
			List<String> list = (List<String>)map.get("_DATA_");
			if(list.size()>0){
				@SuppressWarnings("rawtypes")
				List<Node> nodes = mService.queryNode(innerType+":"+"\""+escapeQuery(type)+"\"");
				@SuppressWarnings("rawtypes")
				List ids = new ArrayList();
				for(Node node : nodes){
					@SuppressWarnings("rawtypes")
					Map m = Neo4jTools.node2map(node);
					ids.add(m.get("_ID_"));
				}
				@SuppressWarnings("rawtypes")
				List dList = new ArrayList();
				@SuppressWarnings("rawtypes")
				List elist = new ArrayList();
				for(String id : list){
					// Ids are resolved with getNode here rather than the "_ID_" query; an id whose
					// map is null, or whose type differs, goes to elist instead of being deleted.
					Map m = Neo4jTools.node2map(mService.getNode(id));
					if(m!=null){
						if(m.get(innerType).equals(type)){
							dList.add(id);
						}else{
							elist.add(id);
						}
					}else{
						elist.add(id);
					}
				}
				if(dList.size()>0){
					dbservice.deleCi(dList);
					if(elist.size()>0){
						// Partial success: deleted ids go unlisted, while the rejected ids are
						// listed.
						ret.Success("\u5220\u9664\u6210\u529F,\u4E0D\u7B26\u5408\u8981\u6C42\u7684\u6709"+JSON.encodeByJackSon(elist));
					}else{
						ret.Success("\u5220\u9664\u6210\u529F");
					}
					Log.single.iLog(type+"\u5220\u9664\u6210\u529F");
				}else{
					throw new Exception(type+"\u5220\u9664\u5931\u8D25,ID\u4E0D\u5B58\u5728");
				}
			}else{
				throw new Exception(type+"\u8981\u5220\u9664\u7684id\u4E3A\u7A7A"+JSON.encodeByJackSon(list));
			}
		}catch(Exception e){
			ret.Error(e.getMessage());
			Log.single.eLog(e);
		}
		return ret;
	}
	
	/**
	 * 删除指定类型的全部数据
	 * @param clses
	 * @throws Exception
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void delDatas(List<String> clses) throws Exception{
		String innerType = poolservice.getCLSID();
		List ids = new ArrayList();
		for(String clsType : clses){
			List<Node> nodes = mService.queryNode(innerType+":"+"\""+escapeQuery(clsType)+"\"");
			for(Node node : nodes){
				Map m = Neo4jTools.node2map(node);
				ids.add(m.get("_ID_"));
			}
		}
		dbservice.deleCi(ids);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Return deleteAssets(List<String> list){
		Return ret = new Return();
		try{
			List<String> group = dbservice.getClassGroup("\u8D44\u4EA7");
			String innerType = poolservice.getCLSID();
			List dList = new ArrayList();
			List elist = new ArrayList();
			if(list.size()>0){
				for(String ci : list){
					List<Node> nodes = mService.queryNode("_ID_"+":"+escapeQuery(ci));
					if(nodes.size()>0){
						Node node = nodes.get(0);
						Map map = Neo4jTools.node2map(node);
						String dbType = map.get(innerType).toString();
						if(group.contains(dbType)){
							dList.add(ci);
						}else{
							String es = "\u914D\u7F6E\u9519\u8BEF:"+"\u8981"+"\u5220\u9664\u7684"+"ID"+"["+ci+"]"+"\u6570\u636E\u5E93\u7684\u7C7B\u578B\u4E3A[" +
									dbType+"],<\u8D44\u4EA7\u914D\u7F6E\u8868>"+"\u7684"+"\u8D44\u4EA7"+"\u5217\u8868\u6CA1\u6709\u914D\u6709\u6B64\u7C7B\u578B";
							elist.add(es);
						}
					}else{
						String es = "\u6570\u636E\u9519\u8BEF:\u8981\u5220\u9664\u7684ID[" +
								ci+"]"+"\u4E0D"+"\u5B58\u5728";
						elist.add(es);
					}
				}
				if(dList.size()>0){
					dbservice.deleCi(dList);
					// The no-argument rebuild runs after the delete.
					dbservice.rebuildCis_R();
					if(elist.size()>0){
						ret.Success("\u6210\u529F\u5220\u9664["+dList.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u8981\u6C42\u6570\u636E\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByJackSon(elist));
					}else{
						ret.Success("\u6210\u529F\u5220\u9664["+dList.size()+"]\u6761\u6570\u636E");
					}
				}else{
					ret.Success("\u6210\u529F\u5220\u9664["+dList.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u8981\u6C42\u6570\u636E\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByJackSon(elist));
				}
			}else{
				ret.Success("\u8981\u5220\u9664\u7684id\u4E3A\u7A7A"+JSON.encodeByJackSon(list));
			}
		}catch(Exception e){
			ret.Error(e.getMessage());
			Log.single.eLog(e);
		}
		return ret;
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Return getAssets(String type){
		Return ret = new Return();
		try{
			String innerType = poolservice.getCLSID();
			List<Map> mEs = new ArrayList<Map>();
			List<Node> nodes = mService.queryNode(innerType+":"+"\""+escapeQuery(type)+"\"");
			for(Node node : nodes){
				Map m = Neo4jTools.node2map(node);
				mEs.add(m);
			}
			ret.Success(mEs);
			Log.single.iLog(type+"\u83B7\u53D6\u6210\u529F");
		}catch(Exception e){
			ret.Error(e.getMessage());
			Log.single.eLog(e);
		}
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public Return initSave(String str){
		Map map = (Map)JSON.decodeByJackSon(str, Map.class);
		Return ret = saveAssets(map);
		System.out.println(ret);
		return ret;
	}
	@SuppressWarnings("unchecked")
	public Return initUpdata(String str){
		List list = (List)JSON.decodeByJackSon(str, List.class);
		Return ret = updateAssets(list);
		System.out.println(ret);
		return ret;
	}
	@SuppressWarnings({ "unchecked" })
	public Return initDelete(String str){
		List list = (List)JSON.decodeByJackSon(str, List.class);
		Return ret = deleteAssets(list);
		System.out.println(ret);
		return ret;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map getProductInfo() throws Exception {
		Map rMap = new HashMap();
		Map pMap = sProduct.getProducts();
		if(pMap.size()>0){
			Iterator it = pMap.keySet().iterator();
			String arr[] = {"\u578B\u53F7","\u54C1\u724C","\u63CF\u8FF0","U\u9AD8","\u6A21\u578B","\u5927\u7C7B","\u5C0F\u7C7B"};
			while(it.hasNext()){
				String key = it.next().toString();
				Map map = new HashMap();
				for(String str : arr){
					if(((Map)pMap.get(key)).get(str)!=null){
						if(str.equals("\u6A21\u578B")){
							map.put("\u56FE\u7247", ((Map)pMap.get(key)).get(str).toString()+".jpg");
						}else{
							map.put(str, ((Map)pMap.get(key)).get(str));
						}
					}
				}
				rMap.put(key, map);
			}
		}else{
			throw new Exception("\u6570\u636E\u4E0D\u5B58\u5728");
		}
		return rMap;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map getNodeTree() throws Exception{
		Map retMap = new HashMap();
		Map map = new HashMap();
		// The user and session returned here are handed back to resAccess once the tree is built.
		Map sMap = accessService.crossAccess();
		UserSession user = (UserSession)sMap.get("user");
		HttpSession session = (HttpSession)sMap.get("session");
		List list = model.getRootNode("资产", "属于");
		if(list.size()==1){
			String id = (((Map)list.get(0)).get("_ID_")).toString();
			// Depth -1 and direction "in" are passed to queryDepth, which fills map in place; the
			// code below expects "_ID_" plus an optional "_CHILDREN_" map keyed by child id.
			model.queryDepth(id, "属于", -1, "in", map);
			if(map==null||map.size()==0){
				map = new HashMap();
			}
			if(map.size()>0){
				String primKey = map.get("_ID_").toString();
				Map map1 = new HashMap();
				map1.put(primKey, new HashMap());
				if(map.containsKey("_CHILDREN_")){
					// When the root has children, its value becomes the nested id map; without
					// children the root's own node map is stored as is.
					map = recursionMap((Map)map.get("_CHILDREN_"), map1, primKey);
				}
				retMap.put(primKey, map);
			}
			accessService.resAccess(user, session);
		}else{
			throw new Exception("\u6570\u636E\u6839\u8282\u70B9\u4E0D\u4E3A1");
		}
		return retMap;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map recursionMap(Map map,Map retMap,String parent){
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			String key = it.next().toString();
			retMap = putValue(retMap, parent, key);
			// The flat entry lets the recursive call below attach grandchildren by id and return
			// this node's own subtree.
			retMap.put(key, new HashMap());
			
			Map childMap = (Map)map.get(key);
			if(childMap.containsKey("_CHILDREN_")){
				recursionMap((Map)childMap.get("_CHILDREN_"),retMap,key);
			}
		}
		return (Map)retMap.get(parent);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map putValue(Map<String,Map> map,String key,String value){
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			String key1 = it.next().toString();
			if(key1.equals(key)){
				Map m = map.get(key1);
				m.put(value, new HashMap());
			}else{
				putValue(map.get(key1),key,value);
			}
		}
		return map;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map getNodeAppendTypeForTree() throws Exception{
		Map retMap = new HashMap();
		Map map = new HashMap();
		Map sMap = accessService.crossAccess();
		UserSession user = (UserSession)sMap.get("user");
		HttpSession session = (HttpSession)sMap.get("session");
		List list = model.getRootNode("资产", "属于");
		if(list.size()==1){
			String id = (((Map)list.get(0)).get("_ID_")).toString();
			model.queryDepth(id, "属于", -1, "in", map);
			if(map==null||map.size()==0){
				map = new HashMap();
			}
			if(map.size()>0){
				retMap = recursion(map);
			}
			accessService.resAccess(user, session);
		}else{
			throw new Exception("\u6570\u636E\u6839\u8282\u70B9\u4E0D\u4E3A1");
		}
		return retMap;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map recursion(Map map){
		Map retMap = new HashMap();
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			String key = it.next().toString();
			if(key.equals("_ID_")||key.equals("_TYPE_")){
				retMap.put(key, map.get(key));
			}
			if(key.equals("_CHILDREN_")){
				Map m = new HashMap();
				Map subMap  = (Map)map.get(key);
				Iterator its = subMap.keySet().iterator();
				while(its.hasNext()){
					String tKey = its.next().toString();
					Map sm = ((Map)subMap.get(tKey));
					Map rMap = recursion(sm);
					m.put(tKey, rMap);
				}
				retMap.put(key, m);
			}
		}
		return retMap;
	}
	
	/**
	 * Puts a backslash before every character in the set so an id or type is matched as literal
	 * text inside the field:value query; for example "a-b(1)" becomes "a\-b\(1\)". Null returns
	 * null.
	 */
	private static String escapeQuery(String s){
		if(s==null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if("\\+-!():^[]\"{}~*?|&/".indexOf(c)>=0){
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	@Override
	public String getClassId() throws Exception {
		return poolservice.getCLSID();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map getGroup() throws Exception {
		return poolservice.getClassGroups();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map getClassPool() throws Exception {
		return poolservice.getClassPool();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map updateCi(String dataId, Map map) throws Exception {
		Log.single.dLog("[updateCi]\u66F4\u65B0:"+dataId);
		Map ret = new HashMap();
		List<Node> nodes = mService.queryNode("_ID_"+":"+escapeQuery(dataId));
		if(nodes.size()>0){
			dbservice.updateCoverCi(dataId, map);
			dbservice.rebuildCI_R(dataId);
			ret.put("success", true);
			ret.put("msg", "\u6210\u529F\u66F4\u65B0"+dataId+"\u6570\u636E");
		}else{
			Log.single.dLog("[updateCi]\u4E0D"+"\u5B58\u5728:["+dataId+"]\u6570\u636E");
			ret.put("success", false);
			ret.put("msg", dataId+"\u6570\u636E"+"\u4E0D\u5B58\u5728");
		}
		return ret;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map updateCis(Map<String,Map> map) throws Exception {
		Log.single.dLog("[updateCi]\u66F4\u65B0:"+map.size()+"\u6761\u6570\u636E");
		Map ret = new HashMap();
		Map<String,Map> saveMap = new HashMap<String,Map>();
		Map<String,Map> noSaveMap = new HashMap<String,Map>();
		String str = "";
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			String key = it.next().toString();
			List<Node> nodes = mService.queryNode("_ID_"+":"+escapeQuery(key));
			if(nodes.size()>0){
				saveMap.put(key, map.get(key));
			}else{
				noSaveMap.put(key, map.get(key));
			}
		}
		if(saveMap.size()>0){
			dbservice.updateCoverCis(saveMap);
			dbservice.rebuildCis_R();
			str+=("\u6210\u529F\u66F4\u65B0"+saveMap.size()+"\u6761\u6570\u636E");
			Log.single.dLog("[updateCi]\u66F4\u65B0:"+saveMap.size()+"\u6761\u6570\u636E");
		}
		if(noSaveMap.size()>0){
			str+=("\u4E0D"+"\u5B58\u5728:"+noSaveMap.keySet()+"\u6570\u636E");
			Log.single.dLog("[updateCi]\u4E0D"+"\u5B58\u5728:"+noSaveMap.keySet()+"\u6570\u636E");
		}
		ret.put("success", true);
		if(noSaveMap.size()==map.size()){
			ret.put("success", false);
		}
		ret.put("msg", str);
		return ret;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Return delWiring(List<String> list) throws Exception{
		Log.single.dLog("delWiring:"+JSON.encodeByDefault(list));
		Return ret = new Return();
		List dList = new ArrayList();
		List elist = new ArrayList();
		if(list.size()>0){
			for(String ci : list){
				List<Node> nodes = mService.queryNode("_ID_"+":"+escapeQuery(ci));
				if(nodes.size()==0){
					String es = "\u6570\u636E\u9519\u8BEF:\u8981\u5220\u9664\u7684ID[" +
							ci+"]"+"\u4E0D"+"\u5B58\u5728";
					elist.add(es);
				}else{
					dList.add(ci);
				}
			}
			if(dList.size()>0){
				dbservice.deleCi(dList);
				if(elist.size()>0){
					ret.Success("\u6210\u529F\u5220\u9664["+dList.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u8981\u6C42\u6570\u636E\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByJackSon(elist));
					Log.single.dLog("\u6210\u529F\u5220\u9664["+dList.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u8981\u6C42\u6570\u636E\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByJackSon(elist));
				}else{
					ret.Success("\u6210\u529F\u5220\u9664["+dList.size()+"]\u6761\u6570\u636E");
					Log.single.iLog("\u6210\u529F\u5220\u9664["+dList.size()+"]\u6761\u6570\u636E");
				}
			}else{
				ret.Success("\u6210\u529F\u5220\u9664["+dList.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u8981\u6C42\u6570\u636E\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByJackSon(elist));
				Log.single.dLog("\u6210\u529F\u5220\u9664["+dList.size()+"]\u6761\u6570\u636E,\u4E0D\u7B26\u5408\u8981\u6C42\u6570\u636E\u539F\u56E0\u5982\u4E0B:"+JSON.encodeByJackSon(elist));
			}
		}else{
			ret.Success("\u8981\u5220\u9664\u7684id\u4E3A\u7A7A"+JSON.encodeByJackSon(list));
		}
		return ret;
	}
}
