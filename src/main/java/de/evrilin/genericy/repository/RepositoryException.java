package de.evrilin.genericy.repository;

/**
 * Base repository exception
 * 
 */
public class RepositoryException extends Exception {
}
