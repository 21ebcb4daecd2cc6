/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package UI.charting.interfaces;

public interface IChartWrapper {

}
