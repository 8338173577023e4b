/*
 * Part of the host stand-in: the operation pipeline. The host's metadata names, for an entity and
 * an operation, its op plug-ins and validators; here they are registered by class name, and each
 * run calls them in the host's order on the bills; write-back plug-ins named run the write-back
 * of the bills' links after the operation's effect (Converts.writeBack).
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;

public final class Operations {

    private static final Map<String, List<String>> REGISTERED = new HashMap<>();

    private Operations() {
    }

    /** Registers op plug-in and validator classes for an entity's operation, as the host's metadata would. */
    public static void register(String entity, String operation, List<String> classNames) {
        REGISTERED.computeIfAbsent(entity + "/" + operation, k -> new ArrayList<>()).addAll(classNames);
    }

    public static void clear() {
        REGISTERED.clear();
    }

    /** Runs an operation on the bills: plug-in events, validators, the operation's effect on the store. */
    public static OperationResult run(String operation, String entity, DynamicObject[] bills, OperateOption option) {
        DynamicObjectType type = DataStore.type(entity);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        List<kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn> writeBacks = new ArrayList<>();
        for (String className : REGISTERED.getOrDefault(entity + "/" + operation, List.of())) {
            Object instance = newInstance(className);
            if (instance instanceof AbstractValidator) {
                validators.add((AbstractValidator) instance);
            } else if (instance instanceof kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn) {
                writeBacks.add((kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn) instance);
            } else {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance;
                plugin.initialize(type, option, result);
                plugin.setOperateMeta(new HashMap<>(Map.of("type", operation)));
                plugins.add(plugin);
            }
        }
        for (DynamicObject bill : bills) {
            DataStore.giveIds(bill);
            // Base data (a scheme, a setup) has no bill number: its number names it.
            result.getBillNos().put(bill.getPkValue(), bill.getString(bill.containsProperty("billno") ? "billno" : "number"));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators, bills);
        try {
            plugins.forEach(plugin -> plugin.onAddValidators(addValidators));
        } catch (KDBizException e) {
            // A plug-in that throws while the validators are added fails the operation for every bill.
            for (DynamicObject bill : bills) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(bill.getPkValue(), bill.getString("billno"), e.getMessage(), ErrorLevel.Error));
            }
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operation, validate(operation, entity, bills, validators, option, result));
        DynamicObject[] passed = before.getDataEntities();
        Map<DynamicObject, Object> statuses = new HashMap<>();
        DataStore.beginTransaction();
        try {
            plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(before));
            passed = before.getDataEntities();
            if (before.isCancel()) {
                throw new KDBizException(before.getCancelMessage());
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operation, passed);
            plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
            for (DynamicObject bill : passed) {
                statuses.put(bill, bill.get("billstatus"));
            }
            apply(operation, entity, passed);
            Converts.writeBack(operation, entity, passed, writeBacks);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operation, passed);
            plugins.forEach(plugin -> plugin.endOperationTransaction(end));
            DataStore.commit();
        } catch (KDBizException e) {
            DataStore.rollback();
            statuses.forEach((bill, status) -> bill.getValues().put("billstatus", status));
            for (DynamicObject bill : passed) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(bill.getPkValue(), bill.getString("billno"), e.getMessage(), ErrorLevel.Error));
            }
            return result;
        } catch (RuntimeException e) {
            DataStore.rollback();
            throw e;
        }
        AfterOperationArgs after = new AfterOperationArgs(operation, passed);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
        for (DynamicObject bill : passed) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /** A class by name; "Class(a,b)" is made with those texts, as metadata naming its field keys would. */
    private static Object newInstance(String className) {
        try {
            String[] parts = className.split("[(),]");
            Class<?>[] texts = java.util.Collections.nCopies(parts.length - 1, String.class).toArray(new Class<?>[0]);
            return Class.forName(parts[0]).getDeclaredConstructor(texts).newInstance((Object[]) java.util.Arrays.copyOfRange(parts, 1, parts.length));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }

    /** Runs every validator on the bills; the bills with no error or fatal error go on. */
    private static List<ExtendedDataEntity> validate(String operation, String entity, DynamicObject[] bills,
            List<AbstractValidator> validators, OperateOption option, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i], i);
        }
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.setEntityKey(entity);
            validator.setOperateKey(operation);
            validator.setOption(option);
            validator.setDataEntities(extended);
            validator.validate();
            for (IOperateInfo error : validator.getErrors()) {
                result.getAllErrorOrValidateInfo().add(error);
                if (error.getLevel() != ErrorLevel.Warning) {
                    failed.add(error.getPkValue());
                }
            }
        }
        List<ExtendedDataEntity> passed = new ArrayList<>();
        for (ExtendedDataEntity bill : extended) {
            if (!failed.contains(bill.getBillPkId())) {
                passed.add(bill);
            }
        }
        return passed;
    }

    /** An operation's type: that of its row in the form's metadata (bos_formmeta "operations"), else its key. */
    public static String typeOf(String entity, String key) {
        return kd.bos.entity.EntityMetadataCache.getDataEntityOperate(entity).stream().filter(op -> key.equals(op.get("key")))
                .map(op -> (String) op.get("type")).findFirst().orElse(key);
    }

    /** The operation's own effect: the bill status it gives, and the store written or deleted. */
    private static void apply(String key, String entity, DynamicObject[] bills) {
        String operation = typeOf(entity, key);
        String status = Map.of("save", "A", "submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A").get(operation);
        for (DynamicObject bill : bills) {
            if ("delete".equals(operation)) {
                DataStore.delete(entity, bill.getPkValue());
                continue;
            }
            if (status == null) {
                continue;
            }
            boolean keep = "save".equals(operation) && bill.getString("billstatus") != null;
            if (bill.containsProperty("billstatus") && !keep) {
                bill.set("billstatus", status);
            }
            if (bill.containsProperty("auditdate") && ("audit".equals(operation) || "unaudit".equals(operation))) {
                // A bill that carries an audit date gets it stamped on audit and cleared on unaudit.
                bill.set("auditdate", "audit".equals(operation) ? new java.util.Date() : null);
            }
            DataStore.save(bill);
        }
    }
}
