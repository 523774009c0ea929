package uk.ac.ic.doc.automed.qproc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * Rewrites a query in terms of views using MiniCon descriptions (MCDs). analyse must run before
 * rewrite.
 */
public class MiniConQueryRewriter extends QueryRewriter{

	/**
	 * Query analyser for the query to be processed
	 */
	private QueryAnalyser _queryAnalyser;
	
	/**
	 * Vector of query analyser objects for each of the views
	 */
	private QueryAnalyser[] _viewAnalysers;
	
	/**
	 * Collection of the MCDs consistent with the query
	 */
	private List _mcds;
	
	public MiniConQueryRewriter(String query, List views){
		this.query = query;
		this.views = views;
		_mcds = new ArrayList();
	}
	
	public void analyse() 
		throws QueryRewriterException, DataSourceException, NotFoundException {
		// analyse the query and get collection of sub-goals
	    try
	    {
	        _queryAnalyser = new QueryAnalyser(new ASG(query));
	    }
	    catch (Exception e)
	    {
	        throw new QueryRewriterException("Failed to create ASG object from query " + query, e);
	    }
		// This call is outside the try, so its DataSourceException or NotFoundException propagates
		// unwrapped. The same failures from a view below are wrapped in a QueryRewriterException.
		_queryAnalyser.analyse();
		
		// analyse the set of available views
		_viewAnalysers = new QueryAnalyser[views.size()];
		try{
			for(int i=0; i<_viewAnalysers.length; i++){
				// views.get(i) must be a String query; each analyser keeps the same index as its
				// view.
				_viewAnalysers[i] = new QueryAnalyser(new ASG((String) views.get(i)));
				_viewAnalysers[i].analyse();
			}
		}
		catch(Exception e){
			throw new QueryRewriterException("Failed to create ASG object from view", e);
		}
	}
	
	/**
	 * Creates the MiniCon descriptions and combines them to produce a rewritten query
	 */
	public QueryRewriterResult rewrite() throws QueryRewriterException{
		if(_queryAnalyser == null){
			throw new QueryRewriterException("Query analysers have not been initialised. " +
					"You must run the analyser first.");
		}
		
		List querySubGoals = _queryAnalyser.getSubGoals();
		
		// compute the set of MCDs
		for(Iterator iter = querySubGoals.iterator(); iter.hasNext(); ){
			QuerySubGoal qsg = (QuerySubGoal) iter.next();

			for(int i=0; i<_viewAnalysers.length; i++){
				QueryAnalyser va = _viewAnalysers[i];
				// At most one MCD is made per pair of query sub-goal and view. The pair is skipped
				// if there is no mapping, the shared variables are not covered, or the checks
				// below fail.
				MiniConDescription mcd = new MiniConDescription(va);
				
				// get subgoal that maps to the current query subgoal
				QuerySubGoal least = getLeastRestrictiveMapping(qsg, va.getSubGoals());

				if(least == null){
					// no match for this sub-goal, so no mcd for this view, go to next one
					continue;
				}else{
					mcd.addASubGoal(least);
				}
				
				// get shared variables in the sub-goal
				List sharedVars = getSharedVariables(qsg);
				if(sharedVars != null){
					// get the minimum coverage of the shared variables
					List coverage = getMinimumCoverage(sharedVars, va);
					if(coverage == null){
						// not covered, so no mcd for this view, go to next
						continue;
					}else{
						mcd.addSubGoals(coverage);
					}
				}

				// Comparison predicates are only checked when the constants are consistent. The
				// returned maps are used only as pass or fail; null rejects the MCD.
				Map consts = checkConstants(_queryAnalyser, mcd);
				if(consts != null){
					Map cps = checkComparisonPredicates(_queryAnalyser,mcd);
					if(cps != null){
						_mcds.add(mcd);
					}
				}else continue; // inconsistent predicates
			}
		}
		if(_mcds.size() == 0){
			throw new QueryRewriterException("No MCDs exist for the selected query");
		}
		QueryRewriterResult result = new QueryRewriterResult();
		// Null here means no run of MCDs covered every query sub-goal.
		List viewSets = createConjunctiveQueries(_mcds, querySubGoals);
		if(viewSets == null){
			throw new QueryRewriterException("No conjunctive queries can be created");
		}else{
			refineConjunctiveQueries(viewSets, result);
			return result;
		}
	}
	
	/**
	 * Relates the given query sub-goal to the equivalent sub-goal in the view
	 * @param qsg	query sub-goal to be related
	 * @param vsgs	the subgoals of the un-mapped view
	 * @return		the equivalent mapping to the input subgoal
	 */
	private QuerySubGoal getLeastRestrictiveMapping(QuerySubGoal qsg, List vsgs){
		// The first mappable sub-goal in view order wins. Null if none maps.
		QuerySubGoal m = null;
		// the first mapping found is returned
		for(Iterator iterator = vsgs.iterator(); iterator.hasNext();){
			QuerySubGoal s = (QuerySubGoal) iterator.next();
			if(s.isMappableTo(qsg)){
				m = s;
				break;
			}
		}
		return m;
	}
	
	/**
	 * Gets shared variables in the query sub-goal that are head variables of the query
	 * @param qsg
	 * @return List of shared variables in the sub-goal
	 */
	private List getSharedVariables(QuerySubGoal qsg){
		// Returns null, never an empty list, when nothing matches. Variables are matched by name
		// against the query's head variable names.
		List shared = qsg.getSharedVariables();
		List returns = _queryAnalyser.getHeadVars();
		List sharedVars = null;
		if(shared != null){
			for(Iterator sharedIter = shared.iterator(); sharedIter.hasNext();){
				QueryVariable sharedVar = (QueryVariable) sharedIter.next();
				if(returns.contains(sharedVar.getName())){
					if(sharedVars == null){
						sharedVars = new ArrayList();
					}
					sharedVars.add(sharedVar);
				}
			}
		}
		return sharedVars;
	}
	
	/**
	 * Computes a view coverage of a list of shared query variables
	 * @param shared list of shared variables from query sub-goal
	 * @param view analyser of the view
	 * @return list of view sub-goals that cover the list of shared variables
	 */
	private List getMinimumCoverage(List shared, QueryAnalyser view){
		// Example: for shared [x, y] where x is a view head variable and y lies in sub-goal g1 of
		// the view, the result is [g1]. If a head variable needs no sub-goal, the result is an
		// empty non-null list. If any variable's sub-goals are not all in the view, the result is
		// null. An empty input also gives null. The list may repeat sub-goals shared by several
		// variables.
		List viewHeadVars = view.getHeadVars();
		List vsgs = null;
		for(Iterator iter = shared.iterator(); iter.hasNext();){
			QueryVariable v = (QueryVariable) iter.next();
			if(viewHeadVars.contains(v.getName())){
				if(vsgs == null){
					vsgs = new ArrayList();	
				}			
				continue;
			}
			List varSubGoals = v.getSubGoals();
			if(!view.containsSubGoal(varSubGoals)){
				vsgs = null;
				break;
			}else{
				if(vsgs == null){
					vsgs = new ArrayList();
				}
				vsgs.addAll(varSubGoals);
			}
		}
		return vsgs;
	}
	
	/**
	 * Checks that all constants in the corresponding query sub-goals are 
	 * mappable and consistent.
	 * @param analyser query analyser object	
	 * @param description minicon description object
	 * @return a Map of query-view variable mappings if the query constants are consistent 
	 * with the view
	 */
	private Map checkConstants(QueryAnalyser analyser, MiniConDescription description){
		// An empty map means consistent; null means inconsistent. If either side has no constants,
		// the result is an empty map.
		boolean consistent = false;
		Map mappings = new HashMap();
		List queryConsts = analyser.getConstantVariables();
		List viewConsts = description.getConstantVariables();
		
		if(queryConsts == null || viewConsts == null){
			consistent = true;
		}else{
			for(Iterator iter = queryConsts.iterator(); iter.hasNext();){
				QueryVariable queryConst = (QueryVariable) iter.next();
				boolean mapped = false;
				for(Iterator iterator = viewConsts.iterator(); iterator.hasNext();){
					QueryVariable viewConst = (QueryVariable) iterator.next();
					/*
					 * if q const is mappable to m const
					 * and head var in head of view or consistent then
					 * possible, so map to Map
					 */
					if(queryConst.isMappableTo(viewConst)){
						if(description.getHeadVars().contains(queryConst.getName())){						
							consistent = true;
							mappings.put(queryConst, viewConst);
						}else{
							if(queryConst.isConsistentWith(viewConst)){								
								consistent = true;
								mappings.put(queryConst, viewConst);
							}else{
								consistent = false;
							}
						}
						mapped = true;
					}
					// Only the first view constant that a query constant maps to is considered;
					// later ones are never tried.
					if(mapped) break;
				}
				// A query constant with no counterpart in the view does not make the MCD
				// inconsistent.
				if(!mapped){
					consistent = true;
				}
				// The first inconsistent pair ends the search, and null is returned.
				if(!consistent) break;
			}
		}
		if(!consistent){
			mappings = null;
		}
		return mappings;
	}
	
	/**
	 * Checks that all comparison predicates in the corresponding query sub-goals are
	 * mappable and mutually consistent.
	 * @param analyser query analyser object
	 * @param description minicon description object
	 * @return a Map of query-view function mappings if the query functions are consistent
	 * with the view
	 */
	private Map checkComparisonPredicates(QueryAnalyser analyser,
			MiniConDescription description) {
		boolean consistent = false;
		Map mappings = new HashMap();
		
		List funcs = analyser.getFunctions();
		List viewFuncs = description.getFunctions();
		// Same rules as checkConstants: an unmatched query function is accepted, and the first
		// pair that is not mutually consistent gives null.
		if(funcs == null || viewFuncs == null){
			consistent = true;
		}else{		
			for(Iterator iter = funcs.iterator(); iter.hasNext();){
				QueryFunction qf = (QueryFunction) iter.next();
				boolean mapped = false;
				for(Iterator iterator = viewFuncs.iterator(); iterator.hasNext();){
					QueryFunction mf = (QueryFunction) iterator.next();
					/*
					 * if q function is comparable to m function
					 * and q function is consistent with m function "qf.isMutuallyConsistentWith(mf)"
					 * then have possible mutually consistent mapping, so store it
					 */
					if(qf.isComparableTo(mf)){
						if(qf.isMutuallyConsistentWith(mf)){
							consistent = true;
							mappings.put(qf, mf);
						}else{
							// not consistent so break
							consistent = false;
						}
						mapped = true; }
					if(mapped) break;
				}
				if(!mapped){
					consistent = true;
				}
				if(!consistent) break;
			}
		}
		if(!consistent){
			mappings = null;
		}
		return mappings;
	}
	

	/**
	 * Partitions the MCD sets into sets for which creating a conjunctive query
	 * in union with and, provides an equivalent rewriting of the original query.
	 * Each of these sets is said to satisfy the two properties:
	 * 1. they cover all query subgoals
	 * 2. the MCD sets are disjoint (i.e. do not have any common query sub-goals
	 * in their mappings.
	 * 
	 * Note: multiple conjunctive sets will result along with unmappable sets
	 * 
	 * @param descriptions the MCD descriptions to be combined
	 * @param qse the set of query sub-goals that will need to be covered
	 * @return a list of the resulting sub-goal union descriptions
	 */
	private List createConjunctiveQueries(List descriptions, List qse) {
		// One greedy pass in list order. An MCD joins the current combination only if it shares no
		// sub-goal with the MCD just before it in the list, even if that MCD was skipped. Each
		// combination that covers all of qse is stored and a fresh one started. MCDs after the
		// last complete combination are dropped. Returns null, not an empty list, when nothing is
		// covered.
		List conjunctiveQueries = null;
		List totalSubGoals = new ArrayList();
		List combination = new ArrayList();
		MiniConDescription last = null;
		
		for(Iterator iterator = descriptions.iterator(); iterator.hasNext();){
			MiniConDescription mcd = (MiniConDescription) iterator.next();
			/*
			 * if and only if first iteration or
			 * disjoint with previous mcd then process
			 * otherwise row has some sub-goal which is not
			 * needed, so move to next row
			 */
			if(last == null || mcd.isDisjointWith(last)){
				totalSubGoals.addAll(mcd.getSubGoals());
				combination.add(mcd);
				if(contains(totalSubGoals, qse)){
					System.out.println("**** FOUND an MCD set");
					if(conjunctiveQueries == null){
						conjunctiveQueries = new ArrayList();
					}
					conjunctiveQueries.add(combination);
					totalSubGoals = new ArrayList();
					combination = new ArrayList();
				}
			}
			last = mcd;
		}
		return conjunctiveQueries;
	}
	
	private void refineConjunctiveQueries(List viewSets, QueryRewriterResult res){
		for(Iterator iter = viewSets.iterator(); iter.hasNext();){
			List viewQueries = new ArrayList();
			List mcds = (List) iter.next();
			// Changes the combination lists held in viewSets in place.
			removeSharedAtomMCD(mcds);
			
			for(Iterator siter = mcds.iterator(); siter.hasNext();){
				MiniConDescription mcd = (MiniConDescription) siter.next();
				String view = mcd.getView();
				if(!viewQueries.contains(view)){
					viewQueries.add(view);
				}
			}
			// Each combination becomes one set of distinct view query strings, in first-seen
			// order.
			res.addViewSet(viewQueries);
		}
	}
	
	/*
	 * removes any mcd whose view has only one sub goal, when the first field
	 * of that sub goal is also a field of a sub goal in a view with more
	 * than one sub goal
	 */
	private void removeSharedAtomMCD(List mcds){
		// Deletions are collected first and removed afterwards, so neither the index loop nor the
		// nested iterator sees the list change. Only the first field of the single sub-goal is
		// compared.
		List deletables = new ArrayList();
		for(int i=0; i<mcds.size(); i++){
			MiniConDescription mcd = (MiniConDescription) mcds.get(i);
			List vsgs = mcd.getViewSubGoals();
			boolean shared = false;
			if(vsgs.size() == 1){
				QuerySubGoal qsg = (QuerySubGoal) mcd.getViewSubGoals().get(0);
				for(Iterator iter = mcds.iterator(); iter.hasNext();){
					MiniConDescription m = (MiniConDescription) iter.next();
					List sgs = m.getViewSubGoals();
					if(sgs.size() > 1){
						for(Iterator sgit = sgs.iterator(); sgit.hasNext();){
							QuerySubGoal sg = (QuerySubGoal) sgit.next();
							if(sg.hasField(qsg.getFields()[0])){
								shared = true;
								break;
							}
						}
					}
					if(shared) break;
				}
				if(shared){
					deletables.add(mcd);
				}
			}
		}
		mcds.removeAll(deletables);
	}
	
	/*
	 * checks that every query sub-goal appears in the given list of sub-goals
	 */
	private boolean contains(List subGoals, List qse){
		// The size test is a quick reject only; each query sub-goal must still be found by equals.
		// An empty qse is always contained.
		boolean c = subGoals.size() >= qse.size();
		if(c){
			for(Iterator iter = qse.iterator(); iter.hasNext();){
				c = false;
				QuerySubGoal qsg = (QuerySubGoal) iter.next();
				for(Iterator iterator = subGoals.iterator(); iterator.hasNext();){
					QuerySubGoal sg = (QuerySubGoal) iterator.next();
					if(sg.equals(qsg)){
						c = true;
						break;
					}
				}
				if(!c) return c;
			}
		}
		return c;
	}
	
	/**
	 * Class used to store an MCD description, view, and mapping
	 */
	private class MiniConDescription{
		/**
		 * The view that this MCD is to be mapped to
		 */
		private QueryAnalyser _view;
		
		/**
		 * the coverage of the view compare against over part of the query
		 */
		private List _subGoals;
		
		/**
		 * Creates a new mcd object to store the coverage 
		 * of a particular view in relation to a set of query
		 * sub-goals
		 * @param view
		 */
		public MiniConDescription(QueryAnalyser view){
			_view = view;
			_subGoals = new ArrayList();
		}

		/**
		 * Duplicates under equals are ignored, so the list stays a set in insertion order.
		 */
		public void addASubGoal(QuerySubGoal sg){
			if(!_subGoals.contains(sg)){
				_subGoals.add(sg);
			}
		}
		
		public void addSubGoals(List vsgs){
			for(Iterator iter = vsgs.iterator(); iter.hasNext();){
				Object vsg = iter.next();
				if(!_subGoals.contains(vsg)){
					_subGoals.add(vsg);
				}
			}
		}
		
		public List getSubGoals(){
			return _subGoals;
		}

		/**
		 * All sub-goals of the view, not just the covered ones in _subGoals.
		 */
		public List getViewSubGoals(){
			return _view.getSubGoals();
		}

		/**
		 * True when the two MCDs share no sub-goal under equals. An empty list on either side
		 * gives true.
		 */
		public boolean isDisjointWith(MiniConDescription m){
			boolean d = true;
			List subs = getSubGoals();
			for(Iterator iter = m.getSubGoals().iterator(); iter.hasNext();){
				QuerySubGoal sg = (QuerySubGoal) iter.next();
				for(Iterator iterator = subs.iterator(); iterator.hasNext();){
					QuerySubGoal msg = (QuerySubGoal) iterator.next();
					if(sg.equals(msg)){
						d = false;
						break;
					}
				}
				if(!d) break;		
			}
			return d;
		}
		
		public List add(MiniConDescription m){
			List subs = getSubGoals();
			// Appends to this MCD's own live list, not to a copy.
			subs.addAll(m.getSubGoals());
			return subs;
		}
		
		public String getView(){
			return _view.getQueryString();
		}
		
		public List getConstantVariables(){
			return _view.getConstantVariables();
		}
		
		public List getHeadVars(){
			return _view.getHeadVars();
		}
		
		public List getFunctions(){
			return _view.getFunctions();
		}
		
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append("\tview: " + _view.getQueryString() + "\n");			
			for(Iterator iter = _subGoals.iterator(); iter.hasNext();){
				QuerySubGoal qsg = (QuerySubGoal) iter.next();
				sb.append("\tmin sub-goal: " + qsg.toString() + "\n");
			}
			return sb.toString();
		}
	}
}
