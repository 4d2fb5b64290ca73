/*
 * Tallies the facts of one tuple definition for TupleCountValidator. In Count mode every addFact
 * adds one. In PrimaryKey mode a fact is counted and stored only if no stored fact matches it
 * under the TupleKey, so the count is the number of distinct records. isSameTuple and
 * hasMatchingFacts then let the validator compare two counters, using the context builder kept
 * from the last addFact call.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.ITuple;

public class TupleCounter {
	private ITuple tuple;
	ITuple getTuple() {
		return tuple;
	}
	void setTuple(ITuple value) {
		tuple = value;
	}
	
	private TupleKey tupleKey;
	TupleKey getTupleKey() {
		return this.tupleKey;
	}
	void setTupleKey(TupleKey value) {
		this.tupleKey = value;
	}
	
	private ContextBuilder contextBuilder;
	
	/**
	 * 判断元组是不是定义是一样的。
	 */
	boolean isSameTuple(TupleCounter tc2) {
		if (this.tuple == tc2.tuple) {
			return true;
		}
		
		// 同一个元组需要以下几个条件：1、概念相同；2、检查类型（计数和主键）；3、主键定义相同；
		
		if (StringUtils.equals(this.tuple.getConcept(), tc2.tuple.getConcept()) == false) {
			return false;
		}
		
		if (this.tuple.getCheckType() != tc2.tuple.getCheckType()) {
			return false;
		}
		
		// A key present on one side only makes the tuples differ.
		if (this.getTupleKey() == null && tc2.getTupleKey() == null) {
			return true;
		} else if (this.getTupleKey() != null && this.getTupleKey().equals(tc2.getTupleKey())) {
			return true;
		} else {
			return false;
		}
	}
	
	private int count;
	int getCount() {
		return this.count;
	}
	
	/**
	 * Checks one direction only: each stored fact of this counter must match some fact of tc. In
	 * Count mode no facts are stored, so equal counts are enough.
	 */
	boolean hasMatchingFacts(TupleCounter tc) {
		if (this.count == tc.count) {
			if (tupleKey == null) {
				return true;
			}
			
			// 要求里的所有数据存在。
			for (int i = 0; i < this.facts.size(); i++) {
				boolean findItem = false;
				Fact t = this.facts.get(i);
				for (int j = 0; j < tc.facts.size(); j++) {
					Fact t2 = tc.facts.get(j);
					if (this.tupleKey.IsEqualTuple(t, t2, this.contextBuilder)) {
						findItem = true;
						break;
					}
				}
				
				if (findItem == false) {
					return false;
				}
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 记录不重复的元组。
	 */
	private List<Fact> facts = new ArrayList<Fact>();
	
	void addFact(Fact newTupleFacts, ContextBuilder contextBuilder) {
		this.contextBuilder = contextBuilder;
		
		switch (this.tuple.getCheckType()) {
		case PrimaryKey:
			if(this.getTupleKey() != null) {
				boolean findItem = false;
				for (Fact f : this.facts) {
					if (this.getTupleKey().IsEqualTuple(f, newTupleFacts, this.contextBuilder)) {
						findItem = true;
						break;
					}
				}
				
				if (findItem == false) {
					this.facts.add(newTupleFacts);
					this.count++;
				}
			} else {
				this.facts.add(newTupleFacts);
				this.count++;
			}
			
			break;
			
		case Count:
			this.count++;
			break;
		default:
			break;
		}
		
	}
}
