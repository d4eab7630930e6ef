/*
 * Provides a load-balancing policy named "round_robin" with the value 5 from c(), whose factory
 * method builds a RoundRobinLoadBalancer around the given helper. Any raw policy config gives a
 * fixed "no service config" result.
 */
package roundrobin;

import de.k0_2;
import de.l0_2;
import de.s0_2;

import java.util.Map;

public final class RoundRobinProvider extends l0_2 {
  public static final int DEFAULT_VALUE = 0;

  @Override
  public boolean d() {
    return true;
  }

  @Override
  public int c() {
    return 5;
  }

  @Override
  public String b() {
    return "round_robin";
  }

  @Override
  public k0_2 a(k0_2.d_2 helper) {
    return new RoundRobinLoadBalancer(helper);
  }

  /** Round robin takes no config. */
  @Override
  public s0_2.c_2 e(Map<String, ?> rawLoadBalancingPolicyConfig) {
    return s0_2.c_2.a("no service config");
  }
}
