/*
 * Collects tuple facts per tuple definition and reports when definitions describing the same tuple
 * end up with different numbers of valid records. add routes each fact into a TupleCounter keyed
 * by the ITuple, created on first use with the builder's tuple key. check then compares every pair
 * of counters for which isSameTuple holds and sends one error message per group through the
 * builder. All add calls must come before check, which reads the counts as they stand.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;

import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.TupleCheckType;

public class TupleCountValidator {
	
	public TupleCountValidator(IXbrlBuilder xb) {
		this.contextBuilder = xb.getContextBuilder(xb.getMapping());
		this.xbrlBuilder = xb;
	}
	
	private ContextBuilder contextBuilder;
	
	private IXbrlBuilder xbrlBuilder;
	
	/**
	 * 记录所有需要检查的 元组。
	 */
	private Map<ITuple, TupleCounter> tupleCounters = new HashMap<>();
	
	public void add(ITuple tuple, Fact newTupleFact) {
		if (tuple == null || tuple.getCheckType() == TupleCheckType.None) {
			return;
		}
		
		// A primary-key tuple needs an actual fact to compare, so a null one is not counted,
		// whereas a Count tuple still counts a null fact.
		if (tuple.getCheckType() == TupleCheckType.PrimaryKey) {
			if (newTupleFact == null) {
				return;
			}
		}
		
		TupleCounter tupleCounter = this.tupleCounters.get(tuple);
		if (tupleCounter == null) {
			tupleCounter = new TupleCounter();
			tupleCounter.setTuple(tuple);
			tupleCounter.setTupleKey(this.xbrlBuilder.getTupleKey(tuple));
			
			this.tupleCounters.put(tuple, tupleCounter);
		}
		
		tupleCounter.addFact(newTupleFact, this.contextBuilder);
	}
	
	public void check() {
		if (this.tupleCounters.size() <= 1) {
			return;
		}
		
		// 【1】寻找所有相同的元组定义，然后进行比较，输出错误到信息框。
		List<TupleCounter> counters = new ArrayList<TupleCounter>(this.tupleCounters.values());
		for(int i = 0; i < counters.size() - 1; i++) {
			TupleCounter t = counters.get(i);
			if (t == null) {
				continue;
			}
			
			StringBuilder msg = null;
			
			int tupleValidRecords = t.getCount();
			
			for (int j = i + 1; j < counters.size(); j++) {
				TupleCounter t2 = counters.get(j);
				if (t2 == null) {
					continue;
				}
				if (t.isSameTuple(t2)) {
					// Clearing a matched counter keeps it from starting its own group later, so
					// each group is reported once, led by the first counter in map iteration
					// order.
					counters.set(j, null);
					
					
					int tuple2ValidRecords = t2.getCount();
					if (tuple2ValidRecords != tupleValidRecords 
							|| t.hasMatchingFacts(t2) == false) {
						if (msg == null) {
							msg = new StringBuilder();
							msg.append("“").append(t.getTuple().toString()).append("”");
							msg.append("在报告不同之处，出现的有效记录数不一致：").append(tupleValidRecords);
						}
						// With counts 3, 3 and 2, where the second counter's facts match, the text
						// ends in "：3、2" before the full stop.
						msg.append("、").append(t2.getCount());
					}
					continue;
				} else {
					continue;
				}
			}
			
			if (msg != null) {
				msg.append("。");
				
				String code = "SELECT_VALUE";
				net.gbicc.xbrl.core.XbrlMessage m = new XbrlMessage(code, msg.toString(), MsgLevel.Error , null);
				this.xbrlBuilder.sendMessage(m);				
			}
		}
	}
}
