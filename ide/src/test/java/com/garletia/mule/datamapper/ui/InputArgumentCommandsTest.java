package com.garletia.mule.datamapper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.junit.Test;

import com.garletia.mule.datamapper.ui.arguments.AddInputArgumentCommand;
import com.garletia.mule.datamapper.ui.graph.impl.DefaultInputArgumentAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgumentHandlerAdapter;
import com.garletia.mule.datamapper.ui.graph.impl.ObjectArgumentType;
import com.garletia.mule.datamapper.ui.graph.impl.SimpleArgumentType;
import com.tordarel.gui.model.ETLGraph;

/**
 * Editing a mapping's input arguments through the editor's command stack, the way the editor
 * does on an AddInputArgumentEvent: the argument lands in the graph's dictionary, and undo and
 * redo take it out and put it back.
 */
public class InputArgumentCommandsTest {

	@Test
	public void addedArgumentIsUndoneAndRedone() {
		ETLGraph graph = new ETLGraph();
		CommandStack stack = new CommandStack();
		// The object type carries a Java type name that the test reads back after the round trip.
		InputArgument argument = new InputArgument("customer", "#[payload]", new ObjectArgumentType("com.acme.Customer"));

		stack.execute(new AddInputArgumentCommand(new InputArgumentHandlerAdapter(graph), argument));
		List<InputArgument> arguments = new DefaultInputArgumentAccessor(graph).getArguments();
		assertEquals(1, arguments.size());
		assertEquals("customer", arguments.get(0).getName());
		assertEquals("com.acme.Customer", arguments.get(0).getType().getJavaType());
		// Executing the command marks the stack dirty. The undo below brings it back to its
		// starting state, which is clean.
		assertTrue(stack.isDirty());

		stack.undo();
		// A new accessor is built after each step, so the graph's current state is what gets
		// checked.
		assertTrue(new DefaultInputArgumentAccessor(graph).getArguments().isEmpty());
		assertFalse(stack.isDirty());

		stack.redo();
		assertEquals("customer", new DefaultInputArgumentAccessor(graph).getArguments().get(0).getName());
	}

	@Test
	public void inputPayloadEntryIsNotAnArgument() {
		ETLGraph graph = new ETLGraph();
		InputArgumentHandlerAdapter handler = new InputArgumentHandlerAdapter(graph);
		// The accessor leaves out the "inputPayload" entry, so only "rate" counts as an argument.
		// Any simple type will do here because the test only checks that it comes back unchanged.
		handler.addArgument(new InputArgument("inputPayload", null, SimpleArgumentType.values()[0]));
		handler.addArgument(new InputArgument("rate", "1", SimpleArgumentType.values()[0]));

		List<InputArgument> arguments = new DefaultInputArgumentAccessor(graph).getArguments();
		assertEquals(1, arguments.size());
		assertEquals("rate", arguments.get(0).getName());
		assertEquals(SimpleArgumentType.values()[0], arguments.get(0).getType());
	}
}
