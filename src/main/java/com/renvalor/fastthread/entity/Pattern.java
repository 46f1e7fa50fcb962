/*
 * Catalogues the problem patterns the analyzer can report. Each constant carries the kind of input
 * it applies to (Type), the area it affects (Effect), an M3ActionReasons value and a reference
 * link string. The constructors set these values once, and the getters read them back. The Type
 * tag is read only inside getAllPatterns, which filters the constants by that tag.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.ycrash.entity.m3.M3ActionReasons;

import java.util.ArrayList;
import java.util.List;

public enum Pattern {

  /**
   * Arguments follow the four-argument constructor order: Type, Effect, M3ActionReasons, then the
   * link, where an empty string means the pattern has no reference link.
   */
  PORTFOLIO (Type.SINGLE_DUMP, Pattern.Effect.NONE, M3ActionReasons.THREAD_DUMP, ""),
  EXECUTION_STATS (Type.SINGLE_DUMP, Pattern.Effect.NONE, M3ActionReasons.THREAD_DUMP, ""),
  CALL_TREE (Type.SINGLE_DUMP, Pattern.Effect.NONE, M3ActionReasons.THREAD_DUMP, ""),
  /**
   * The three RSI constants share one link but differ in Effect and reason, so callers that group
   * by Effect or by reason treat them as separate findings.
   */
  RSI (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS,
      "https://blog.example/2016/02/22/thread-dump-analysis-pattern-repetitive-strain-injury-rsi/"),
  RSI_BACKEND_SLOWDOWN (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.BACKEND_SLOWDOWN,
      "https://blog.example/2016/02/22/thread-dump-analysis-pattern-repetitive-strain-injury-rsi/"),
  RSI_CPU (Type.SINGLE_DUMP, Pattern.Effect.CPU, M3ActionReasons.CPU_UTILIZATION,
      "https://blog.example/2016/02/22/thread-dump-analysis-pattern-repetitive-strain-injury-rsi/"),
  ALL_ROADS_TO_ROME (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, 
      "https://blog.example/2016/02/01/thread-dump-analysis-pattern-all-roads-lead-to-rome/"),
  ATHLETE (Type.SINGLE_DUMP, Pattern.Effect.CPU, M3ActionReasons.CPU_UTILIZATION,
      "https://blog.example/2016/06/23/really-running/"),
  TRAFFIC_JAM (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.BLOCKED_THREADS,
      "https://blog.example/2016/03/07/thread-dump-analysis-pattern-ripple-effect/"),
  SEVERAL_SCAVENGERS (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.SEVERAL_GC_THREADS,
      "https://blog.example/2015/09/02/thread-dump-analysis-pattern-several-scavengers/"),
  LENGTHY_THREADS (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.LENGTHY_THREADS, 
      "https://blog.example/2018/09/24/stackoverflowerror/"),
  CIRCULAR_DEADLOCK (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.DEAD_LOCK,
      "https://blog.example/2016/05/18/circular-deadlock/"),
  DEADLOCK (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.DEAD_LOCK,
      "https://blog.example/2016/04/25/deadlock/"),
  LEPRECHAUN_TRAP (Type.SINGLE_DUMP, Pattern.Effect.MEMORY, M3ActionReasons.JVM_THREAD_STUCK,
      "https://blog.example/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/"),
  NOMAD_FINALIZER (Type.SINGLE_DUMP, Pattern.Effect.MEMORY, M3ActionReasons.THREAD_DUMP, ""),
  WEBLOGIC_STUCK_THREADS (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, ""),
  THREAD_POOLS_SIZE (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.IDLE_THREADS, ""),
  TOP_DATA (Type.SINGLE_DUMP, Pattern.Effect.CPU, M3ActionReasons.CPU_UTILIZATION,
      "https://blog.example/2018/12/13/how-to-troubleshoot-cpu-problems/"),
  EXCEPTION (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.EXCEPTION_IN_THREADS,
      "https://blog.example/2020/06/10/threads-throwing-exception/"), 
  /**
   * From here to THREADS_PAUSED the constants are MULTIPLE_DUMP, so
   * getAllPatterns(Type.MULTIPLE_DUMP) yields six entries: THREAD_MILL, CONTINUED_WAITING,
   * CONTINUED_TIMED_WAITING, ATHEROSCLEROSIS, ADDITIVES and THREADS_PAUSED.
   */
  THREAD_MILL (Type.MULTIPLE_DUMP, Pattern.Effect.CPU, M3ActionReasons.THREADS_LOOPING,
      "https://blog.example/2016/03/16/thread-dump-analysis-pattern-thread-mill/"),
  CONTINUED_WAITING (Type.MULTIPLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, ""),
  CONTINUED_TIMED_WAITING (Type.MULTIPLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, ""),
  ATHEROSCLEROSIS (Type.MULTIPLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS,
      "https://blog.example/2016/03/21/thread-dump-analysis-pattern-atherosclerosis/"),
  ADDITIVES (Type.MULTIPLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS,
      "https://blog.example/2016/01/14/thread-dump-analysis-pattern-additives/"), 
  THREADS_PAUSED (Type.MULTIPLE_DUMP, Pattern.Effect.CPU, M3ActionReasons.THREADS_PAUSED,
      "https://blog.example/2016/03/16/thread-dump-analysis-pattern-thread-mill/"), 
  /**
   * MEMORY_LEAK is the only HEAP_HERO constant, so filtering by that type returns a one-element
   * list.
   */
  MEMORY_LEAK (Type.HEAP_HERO, Pattern.Effect.MEMORY, M3ActionReasons.MEMORY_LEAK, ""),
  /**
   * YCRASH constants use the three-argument constructor, which stores a null M3ActionReasons, so
   * getM3ActionReason returns null for each of them and callers must check before using it.
   */
  DISK_USAGE (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  CPU_USAGE (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  MEMORY_USAGE (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  THREAD (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  GC (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  HEAP (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  SYS_TIME (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  US_TIME (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  HI_TIME (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  SI_TIME (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  ST_TIME (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  WA_TIME (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  NI_VALUE (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  MEM_WARN (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  MEM_DANGER (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  SWAP_WARN (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  APP_LOG_DANGER (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, ""),
  PING_WARN (Type.YCRASH, Pattern.Effect.UNRESPONSIVE, "");
  

  
  /**
   * Set only by the constructors and never reassigned afterwards, though not declared final.
   */
  private Type type;
  private Effect effect;
  private M3ActionReasons m3ActionReason;
  private String url;
  
  
  /**
   * Stores only the type; effect, reason and url stay null for any constant built this way.
   */
  private Pattern (Type applicable) {
    this.type = applicable;
  }
  
  /**
   * Delegates with a null reason, keeping all field assignment in the four-argument constructor.
   */
  private Pattern (Type applicable, Effect effect, String url) {
    this (applicable, effect, null, url);
  }
  
  private Pattern (Type applicable, Effect effect, M3ActionReasons m3ActionReason, String url) {
    this.type = applicable;
    this.effect = effect;
    this.m3ActionReason = m3ActionReason;
    this.url = url;
  }
    
  
  // Decides on what dump type this problem gets applied
  public static enum Type {
    SINGLE_DUMP, MULTIPLE_DUMP, HEAP_HERO, YCRASH
  }
  
  /**
   * NONE is used only by PORTFOLIO, EXECUTION_STATS and CALL_TREE, which also share the
   * THREAD_DUMP reason and an empty link.
   */
  public static enum Effect {
    MEMORY, UNRESPONSIVE, CPU, CRASH, NONE;
  }
    
  /**
   * Scans every constant and collects those whose type matches by identity into a fresh list; a
   * null argument gives an empty list because every constant here has a non-null type.
   */
  public static List <Pattern> getAllPatterns (Pattern.Type type) {
    List <Pattern> allPatterns = new ArrayList<Pattern> ();
    // values() returns constants in declaration order, so the result follows that order and
    // reordering the constants above changes what callers see first.
    for (Pattern p : Pattern.values()) {
      if (p.type == type) {
        allPatterns.add (p);
      }
    }
    
    return allPatterns;
  }

  public Pattern.Effect getEffect() {
    return effect;
  }

  public M3ActionReasons getM3ActionReason() {
    return m3ActionReason;
  }

  /**
   * Never null for the constants above, since each passes a string; an empty string means no link.
   */
  public String getUrl() {
    return url;
  }


}
