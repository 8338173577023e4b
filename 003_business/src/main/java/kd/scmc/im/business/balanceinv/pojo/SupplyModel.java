/*
 * Wraps a supply model record for on-demand calculation and widens the parent's match selector
 * with two quantity columns. For each field mapping whose target is the usable base quantity or
 * the auxiliary quantity, it selects the mapped source column again under an "origin" alias. When
 * a mapping has no source column, it selects the literal '' under that alias instead. It also
 * parses the mapping's formula and records its expression for the origin field in the target
 * expression map.
 */
package kd.scmc.im.business.balanceinv.pojo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.util.StringUtils;

/**
 * 按需计算过程中对供应模型进行的封装
 *
 */
public class SupplyModel extends AbstractModel {
	
	/**
	 * 构造方法，创建实例时会执行initSupplyModel
	 * @param supplyModel
	 */
	public SupplyModel(DynamicObject supplyModel) {
		super(supplyModel);
		// Runs after the parent constructor, so the record has already been handled by the parent
		// class.
		initSupplyModel(supplyModel);
	}
	
	/***
	 * 供应模型初始化
	 * @param SupplyModel
	 */
	private void initSupplyModel(DynamicObject SupplyModel) {
		
	}
	
	/***
	 * 查询原始对象时的selector，扩展子类时，可通过重写该方法，拼装供应模型中自定义的字段（仅支持单据上的值）<br/>
	 * * 这里面需特殊处理基本单位数量、辅单位数量，如果映射中没有时需拼上'' as 字段，中间表同名
	 * @param entityFullName
	 * @return
	 */
	@Override
	public String getMatchSelector(String entityFullName) {
		StringBuilder selectorBuilder = new StringBuilder();
		
		selectorBuilder.append(super.getMatchSelector(entityFullName));
		
		// There must be a data source for entityFullName; if there is none, dataSource is null and
		// the next line throws.
		DynamicObject dataSource = (DynamicObject) getDataSourceMap().get(entityFullName);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection colsMap = billFieldMap.getDynamicObjectCollection("colsmap");
		for (DynamicObject colMap : colsMap) {
			String targetField = colMap.getString("targetobjcol");
			String sourceField = colMap.getString("sourcebillcol");
			String formula = colMap.getString("formula_tag");
			
			// Each matching mapping row adds one more column; for example, source
			// "billentry.baseqty" appends ",billentry.baseqty as entryentity.originbaseqty".
			if(targetField.equals("entryentity.usablebaseqty")) {
				selectorBuilder.append(",");
				// With no source column, '' keeps the alias in the selector and the value is taken
				// from the formula expression instead.
				if(StringUtils.isEmpty(sourceField)) {
					sourceField = "''";
					CRCondition crCondition = SerializationUtils.fromJsonString(formula, CRCondition.class);
					getTargetExpressionMap(entityFullName).put("entryentity.originbaseqty", crCondition.getExpression());
				}
				selectorBuilder.append(sourceField).append(" as ").append("entryentity.originbaseqty");
			}
			
			// Same handling as the base quantity, aliased as the original auxiliary quantity.
			if(targetField.equals("entryentity.assitqty")) {
				selectorBuilder.append(",");
				if(StringUtils.isEmpty(sourceField)) {
					sourceField = "''";
					CRCondition crCondition = SerializationUtils.fromJsonString(formula, CRCondition.class);
					getTargetExpressionMap(entityFullName).put("entryentity.originassitqty", crCondition.getExpression());
				}
				selectorBuilder.append(sourceField).append(" as ").append("entryentity.originassitqty");
			}
		}
		
		// Every added column starts with a comma, so the result reads as the parent selector
		// followed by ",source as alias" pairs.
		return selectorBuilder.toString();
	}
}
