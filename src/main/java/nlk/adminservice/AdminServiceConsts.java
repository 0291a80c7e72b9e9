/*
 * An empty interface that declares no constants or methods.
 */
package nlk.adminservice;

public interface AdminServiceConsts {
}
