/*
 * Part of the host stand-in: the launcher that plays the host. It loads a data file into the
 * store and runs one job, printing as JSON what a person would look at.
 *
 *   <data file> op <entity> <operation> <op plug-in or validator class>...
 *       runs the operation on the file's bills of <entity>; a validator class named here runs as
 *       one the host's metadata registers for that operation. Prints each message, the result
 *       and the bills after the operation.
 */
package kd.bos.standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <data file> op <entity> <operation> <class>...");
            System.exit(2);
        }
        DataStore.load(Path.of(args[0]));
        System.out.println(JSON.toJSONString(run(Arrays.copyOfRange(args, 1, args.length)), SerializerFeature.PrettyFormat));
    }

    /** Runs one job on the loaded store and returns what it prints. */
    public static Map<String, Object> run(String... args) {
        if ("op".equals(args[0])) {
            return op(args[1], args[2], Arrays.asList(args).subList(3, args.length));
        }
        throw new IllegalArgumentException("unknown kind: " + args[0]);
    }

    private static Map<String, Object> op(String entity, String operation, List<String> classNames) {
        Operations.clear();
        Services.clear();
        Operations.register(entity, operation, classNames);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "*", null);
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, bills, OperateOption.create());
        List<Object> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("billno", result.getBillNos().get(info.getPkValue()));
            message.put("level", String.valueOf(info.getLevel()));
            message.put("message", info.getMessage());
            messages.add(message);
        }
        List<Object> after = new ArrayList<>();
        for (DynamicObject bill : bills) {
            after.add(DataStore.billToJson(bill));
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("operation", operation);
        printed.put("success", result.isSuccess());
        printed.put("successPkIds", result.getSuccessPkIds());
        printed.put("messages", messages);
        printed.put("bills", after);
        if (!Services.calls().isEmpty()) {
            printed.put("calls", Services.calls());
        }
        return printed;
    }
}
