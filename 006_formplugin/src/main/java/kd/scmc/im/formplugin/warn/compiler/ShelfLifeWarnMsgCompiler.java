/*
 * Before each single or merged message is compiled, replaces the early-warning element's data
 * source id with its condition form id, then hands the work to the default bill message compiler.
 */
package kd.scmc.im.formplugin.warn.compiler;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.service.earlywarn.impl.DefaultBillMessageCompiler;

/**
 * 多维保质期预警消息提示，编译消息前将数据源标识设为条件表单标识
 */
public class ShelfLifeWarnMsgCompiler extends DefaultBillMessageCompiler {

   @Override
   public String getSingleMessage(String expression, List<String> fields, DynamicObject row, EarlyWarnContext context) {
       EarlyWarnElement earlyWarn = context.getEarlyWarn();
       // This is set before the super call so that the base compiler works with the condition form
       // id as the data source. The merge path below does the same.
       earlyWarn.setDataSourceId(earlyWarn.getConditionFormId());

       return super.getSingleMessage(expression, fields, row, context);
   }

   @Override
   public String getMergeMessage(String expression, List<String> fields, EarlyWarnContext context) {
       EarlyWarnElement earlyWarn = context.getEarlyWarn();
       earlyWarn.setDataSourceId(earlyWarn.getConditionFormId());

       return super.getMergeMessage(expression, fields, context);
   }

}
