/*
 * Builds the input or output format-properties object for a mapping format by double dispatch. The
 * format calls back the visitor method for its kind, and that method creates the matching
 * properties object from the graph, the project and, for most kinds, the data-sense service. Each
 * factory method runs its visitor and then reads the slot it filled. The object made inside the
 * callback is returned to the caller as whatever T the caller expects.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.tordarel.gui.model.ETLGraph;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatVisitor;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.impl.BeanFormatProperties;
import com.garletia.mule.datamapper.ui.graph.impl.CSVFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.CSVFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.FixedWidthFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.FixedWidthFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.JSONFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.JSONFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.MapFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.MapFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.XMLFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.XMLFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.XlsFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.XlsFormatOuputProperties;

import org.eclipse.core.resources.IProject;
import org.garletia.mule.metadata.IDataSenseService;

/**
 * This class creates {@link IMappingFormatProperties} adapted for every {@link MappingFormat}.
 * 
 *
 */
class DefaultMappingFormatDataHandlerFactory {
	
	/**
	 * This method creates input {@link IMappingFormatProperties} adapted to the kind of {@link MappingFormat} received.
	 * The creation is based on an visitor ({@link IMappingFormatVisitor})
	 */
	public static <T extends IMappingFormatProperties> T createFormatInputProperties(
			MappingFormat format,
			final IDataSenseService dataSenseService, final ETLGraph graph,
			final IProject project) {

		// A one-slot array lets the anonymous visitor, which can only capture final locals, hand
		// its result back. The slot stays null if visit calls none of the visitor methods.
		final Object[] result = new Object[1];

		format.visit( new IMappingFormatVisitor() {
			

			@Override
			public void visitXML(MappingFormat format) {
				// XML and JSON use static fromComponent factories, while Map and Bean call
				// constructors. All four receive the data-sense service.
				result[0] = XMLFormatInputProperties.fromComponent(graph, dataSenseService, project);
				
			}

			@Override
			public void visitMap(MappingFormat format) {
				result[0] = new MapFormatInputProperties(graph, dataSenseService, project);
			}

			@Override
			public void visitJSON(MappingFormat format) {
				result[0] = JSONFormatInputProperties.fromComponent(graph, dataSenseService, project);
			}

			@Override
			public void visitCSV(MappingFormat format) {
				// CSV and the other file formats, Xls and fixed width, are built from the graph
				// and project only, without the data-sense service.
				result[0] = CSVFormatInputProperties.fromGraph(graph, project);
			}

			@Override
			public void visitBean(MappingFormat format) {
				result[0] = new BeanFormatProperties.BeanFormatInputProperties(graph, dataSenseService, project);
			}

			@Override
			public void visitXls(MappingFormat format) {
				result[0] = new XlsFormatInputProperties(graph, project);
			}

			@Override
			public void visitFixedWidth(MappingFormat format) {
				result[0] = FixedWidthFormatInputProperties.fromGraph(graph, project);
			}

		} );

		// The cast to T is unchecked here, so asking for the wrong properties type fails with
		// ClassCastException only where the caller uses the result.
		return (T) result[0];
	}

	/**
	 * This method creates output {@link IMappingFormatProperties} adapted to the kind of {@link MappingFormat} received.
	 * The creation is based on an visitor ({@link IMappingFormatVisitor})
	 */
	public static <T extends IMappingFormatProperties> T createFormatOutputProperties(
			MappingFormat format, final IDataSenseService dataSenseService,
			final ETLGraph etlGraph, final IProject project) {

		// Same pattern as the input side, with each format kind mapped to its output properties
		// class.
		final Object[] result = new Object[1];

		format.visit(new IMappingFormatVisitor() {

			@Override
			public void visitXML(MappingFormat format) {
				result[0] = XMLFormatOutputProperties.fromComponent(etlGraph,
						dataSenseService, project);

			}

			@Override
			public void visitMap(MappingFormat format) {
				result[0] = new MapFormatOutputProperties(etlGraph,
						dataSenseService, project);
			}

			@Override
			public void visitJSON(MappingFormat format) {
				result[0] = JSONFormatOutputProperties.fromComponent(etlGraph,
						dataSenseService, project);
			}

			@Override
			public void visitCSV(MappingFormat format) {
				// Output CSV uses fromComponent where input CSV uses fromGraph, yet both take just
				// the graph and project.
				result[0] = CSVFormatOutputProperties.fromComponent(etlGraph,
						project);
			}

			@Override
			public void visitBean(MappingFormat format) {
				result[0] = new BeanFormatProperties.BeanFormatOutputProperties(etlGraph,
						dataSenseService, project);
			}

			@Override
			public void visitXls(MappingFormat format) {
				result[0] = new XlsFormatOuputProperties(etlGraph, project);
			}

			@Override
			public void visitFixedWidth(MappingFormat format) {
				result[0] = FixedWidthFormatOutputProperties.fromComponent(
						etlGraph, project);
			}

		});

		// The cast to T is unchecked, as on the input side.
		return (T) result[0];

	}

}
