/**
 * Marks the metrics sink package as public in audience and evolving in stability.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
package com.ixnevex.jcg.sobeyhive.metrics2.sink;

import com.ixnevex.jcg.sobeyhive.classification.InterfaceAudience;
import com.ixnevex.jcg.sobeyhive.classification.InterfaceStability;
