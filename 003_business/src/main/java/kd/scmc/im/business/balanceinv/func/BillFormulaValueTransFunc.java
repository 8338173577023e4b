/*
 * Evaluates configured formulas on each row of a data set and writes each result into its target
 * column. map collects every column whose name ends in "_XX", which AbstractModel's selectors
 * produce as "variable as variable_XX", and strips the suffix to get back the formula's variable
 * names. It then runs each expression with those values and all registered BOS user functions.
 */
package kd.scmc.im.business.balanceinv.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;

/**
 * 根据公式表达式计算结果
 */
public class BillFormulaValueTransFunc extends MapFunction {

	/**
	 * Describes both the input and the output rows. Every key of fieldExpressionMap must be a
	 * field here, because results are written by index.
	 */
	private RowMeta rowMeta;

	private Map<String, String> fieldExpressionMap;

	public BillFormulaValueTransFunc(RowMeta rowMeta, Map<String, String> fieldExpressionMap) {
		this.fieldExpressionMap = fieldExpressionMap;
		this.rowMeta = rowMeta;
	}

	@Override
	public Object[] map(Row row) {
		Map<String, Object> rowMap = RowUtil.toMap(row);
        Map<String, Object> param = new HashMap<>();
        rowMap.forEach((field,value)->{
        	// A column "qty_XX" becomes the variable "qty". Columns without the suffix are not
        	// visible to the formulas.
        	if(field.endsWith("_XX")) {
        		param.put(field.replace("_XX", ""), value);
        	}
        });

		Object[] objArr = RowUtil.toArray(row);
		BOSUDFunction[] bosUdFunctions = FunctionManage.get().getFuncMap().values().toArray(new BOSUDFunction[0]);
		// 处理目标字段的公式表达式
		for (Map.Entry<String, String> fieldExpression : fieldExpressionMap.entrySet()) {
			// If several expressions target the same field, the loop order of the map decides
			// which result stays.
			Object result = FormulaEngine.execExcelFormula(fieldExpression.getValue(), param, (UDFunction[]) bosUdFunctions);
			// 将结果写入目标字段所在索引
			objArr[rowMeta.getFieldIndex(fieldExpression.getKey())] = result;
		}

		return objArr;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

}
