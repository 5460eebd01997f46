package net.telvito.commons3.web;

/**
 * Base of the REST controllers that the API test harnesses call.
 */
public abstract class AbstractController {
}
